/*
 * Serves an Analyzer page as a content generator. execute reads a command from the request's
 * "path" parameters and creates a controller through the subclass's createController. It then has
 * that controller generate either the default page or the page for the repository file set with
 * setRepositoryFile. The output stream and repository file must be set before execute runs,
 * because the command's default value and the error path depend on them. A
 * ContentDeliveryException from the controller is turned into a localized message written to the
 * output stream instead of being thrown.
 */
package com.calrodor.analyzer.content;

import com.calrodor.analyzer.content.controller.ContentFileHandler;
import com.calrodor.analyzer.service.LocalizationService;
import com.calrodor.analyzer.util.SeededStringCodec;
import com.calrodor.commons.dsc.ContentDeliveryException;
import com.calrodor.plugin.core.ErrorMessageFormatter;

import java.io.OutputStream;

import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository2.unified.RepositoryFile;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.util.messages.LocaleHelper;
import org.pentaho.platform.web.http.api.resources.FileResourceContentGenerator;

public abstract class AnalyzerContentGenerator2  extends FileResourceContentGenerator {
    private static final long serialVersionUID = 7194421614601535083L;

    /**
     * The two command names and the parameter name below are produced once, at class load, by
     * SeededStringCodec from their long arrays, and execute compares against them with equals.
     */
    private static final String fileCommandName                  = new SeededStringCodec( new long[]{ 8302917904686071189L, -4800717385976026959L } ).toString();
    
    private static final String defaultCommandName               = new SeededStringCodec( new long[]{ 4671926524285795206L, 1369425773692353708L } ).toString();

    private static final String commandParameterName             = new SeededStringCodec( new long[]{ -1291631820144036825L, 314159954563171643L } ).toString();
    
    private OutputStream        outputStream;
    
    private RepositoryFile      repositoryFile;


    
    protected abstract ContentFileHandler createController();

    public String getMimeType(final String extension) {
        return "text/html"; //$NON-NLS-1$
    }

    public void execute() throws Exception {

        // With no command parameter in the request the mode falls back to the file command when a
        // repository file was set, otherwise to the default command.
        String mode = ((IParameterProvider) parameterProviders.get("path")).getStringParameter(commandParameterName, repositoryFile == null ? defaultCommandName : fileCommandName);

        ContentFileHandler controller =  createController();
        
        try {

        // In both known modes nothing is generated, and nothing written, while PentahoSystem
        // reports that it did not initialize OK.
        if(mode.equals(defaultCommandName)) {
                
                if (PentahoSystem.getInitializedOK()) {
                    controller.generate();
                }

        } else  if(mode.equals(fileCommandName)) {
            
                if (PentahoSystem.getInitializedOK()) {
                    controller.generateForFile(repositoryFile);
                }

        } else {
            // Only ContentDeliveryException is caught below, so this exception and any other
            // failure from the controller propagate to the caller.
            throw new RuntimeException("Unknown command: "+mode);
        }

    } catch (ContentDeliveryException  cde){
            // The application name and the message template are both looked up through the
            // lifecycle listener's LocalizationService, combined by ErrorMessageFormatter, and
            // then encoded in the system encoding.
            LocalizationService ls = AnalyzerLifecycleListener.getInstance().getLocalizationService();
            String appName = ls.getString(new SeededStringCodec( new long[]{ 7380786027606628577L, 5331764033984589140L, -1291160233964216069L }).toString());
        
            String msg = ls.getString(new SeededStringCodec( new long[] { 8739891225008959410L, -5635886523144832097L, 579375840118440119L, 4655904033433381658L }).toString());
        
            msg = ErrorMessageFormatter.format(msg, appName);

            outputStream.write(msg.getBytes( LocaleHelper.getSystemEncoding()));
        }

    }

    public void setOutputStream(final OutputStream outputStream) {
        this.outputStream = outputStream;
    }
    
    public OutputStream getOutputStream(){
        return outputStream;
    }

    public RepositoryFile getRepositoryFile() {
        return repositoryFile;
    }

    public void setRepositoryFile(RepositoryFile repositoryFile) {
        this.repositoryFile = repositoryFile;
    }
    



    
}
