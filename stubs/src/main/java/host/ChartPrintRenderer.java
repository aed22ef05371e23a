// Stand-in for the host's chart renderer (content generator id "cgg"): it does not run the chart
// script; it answers with a plain PNG of the requested size that names the script it was given,
// sent as the one part of a multipart/mixed answer when the chart overflow is PAGE.
package host;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.engine.services.solution.SimpleContentGenerator;

public class ChartPrintRenderer extends SimpleContentGenerator {

  public void createContent(OutputStream out) throws Exception {
    IParameterProvider request = parameterProviders.get("request");
    int width = Integer.parseInt(request.getStringParameter("width", "400"));
    int height = Integer.parseInt(request.getStringParameter("height", "325"));
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, width, height);
    g.setColor(Color.GRAY);
    g.drawRect(0, 0, width - 1, height - 1);
    g.drawString(request.getStringParameter("script", ""), 10, 20);
    g.dispose();
    if (!"PAGE".equals(request.getStringParameter("multiChartOverflow", null))) {
      ImageIO.write(image, "png", out);
      return;
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    MimeBodyPart part = new MimeBodyPart();
    part.setDataHandler(new DataHandler(new ByteArrayDataSource(png.toByteArray(), "image/png")));
    part.setHeader("Content-Type", "image/png");
    part.setHeader("Content-Transfer-Encoding", "base64");
    MimeMultipart parts = new MimeMultipart();
    parts.addBodyPart(part);
    parts.writeTo(out);
  }

  public String getMimeType() {
    return "image/png";
  }

  public Log getLogger() {
    return LogFactory.getLog(ChartPrintRenderer.class);
  }
}
