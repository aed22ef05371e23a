/*
 * Serves the subscription scheduling page and saves subscriptions. buildScheduleHtml loads the
 * schedule.html template, fills in the schedule options, solution, path, action and whether email
 * is available, then localizes it; writeScheduleList sends it as is. writeEditSubscription also
 * swaps in an editSubscription(...) call that preselects an existing subscription's title,
 * destination, format and schedule. save checks the name, creates or updates the subscription with
 * the chosen format and schedule, and writes a success or error message.
 */
package com.calrodor.analyzer.content.view;

import com.calrodor.analyzer.content.AnalyzerContentGenerator;
import com.calrodor.analyzer.schema.report.ReportFormatType;

import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.repository.IContentItem;
import org.pentaho.platform.api.repository.ISchedule;
import org.pentaho.platform.api.repository.ISubscribeContent;
import org.pentaho.platform.api.repository.ISubscription;
import org.pentaho.platform.api.repository.ISubscriptionRepository;
import org.pentaho.platform.engine.core.solution.ActionInfo;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.repository.subscription.Subscription;
import org.pentaho.platform.util.UUIDUtil;

public class SubscriptionActionGenerator extends SubscriptionGeneratorBase {

  public SubscriptionActionGenerator(IParameterProvider params, IContentItem contentItem, OutputStream outputStream) {
    super(params, contentItem, outputStream);
  }

  public void writeScheduleList() {
    String document = buildScheduleHtml();
    writeString(out, document);
  }

  public void writeEditSubscription() {
    String document = buildScheduleHtml();
    ISubscription existingSubscription = getExistingSubscription();
    // The assert runs only when assertions are enabled; the code below needs an existing
    // subscription.
    assert (existingSubscription != null);

    StringBuffer fn = new StringBuffer();
    fn.append("editSubscription("); //$NON-NLS-1$
    // Each value is escaped for a JavaScript single-quoted string, because the call is placed
    // inside a script block.
    fn.append("'" + StringEscapeUtils.escapeJavaScript(existingSubscription.getId()) + "',"); //$NON-NLS-1$ //$NON-NLS-2$
    fn.append("'" + StringEscapeUtils.escapeJavaScript(existingSubscription.getTitle()) + "',"); //$NON-NLS-1$ //$NON-NLS-2$
    fn.append("'" + StringEscapeUtils.escapeJavaScript(existingSubscription.getDestination()) + "',"); //$NON-NLS-1$ //$NON-NLS-2$
    int index = 0;
    // The stored format becomes a list index: PDF 0, EXCEL 1, CSV 2, and a missing value or any
    // other format 0. A stored "CSV" gives 2, while a name that is not a ReportFormatType constant
    // makes valueOf throw.
    if (params.hasParameter(getSubscriptionIdParameterName())) {
      Object type = getExistingSubscription().getParameters().get("report-format-type"); //$NON-NLS-1$
      if (type != null) {
        ReportFormatType reportFormatType = ReportFormatType.valueOf((String) type);
        if (reportFormatType.equals(ReportFormatType.PDF)) {
          index = 0;
        } else if (reportFormatType.equals(ReportFormatType.EXCEL)) {
          index = 1;
        } else if (reportFormatType.equals(ReportFormatType.CSV)) {
          index = 2;
        }
      }
    }
    fn.append(index + ","); //$NON-NLS-1$
    index = 0;
    // The schedule index is where the subscription's first schedule sits in getSchedules, which
    // gives the option order in buildScheduleHtml. With schedules A, B, C and a subscription on C
    // it is 2; no schedule or no match gives 0.
    String scheduleId = null;
    if (existingSubscription.getSchedules().size() > 0) {
      scheduleId = ((ISchedule) existingSubscription.getSchedules().get(0)).getId();
    }
    List<ISchedule> schedules = getSchedules();
    for (index = 0; index < schedules.size(); index++) {
      if (schedules.get(index).getId().equals(scheduleId)) {
        break;
      }
    }
    if (index >= schedules.size()) {
      index = 0;
    }
    fn.append(index + ");"); //$NON-NLS-1$
    // The template's placeholder comment becomes a call such as
    // editSubscription('id','title','dest',2,1);
    document = document.replace("// ${editSubscription}", fn.toString()); //$NON-NLS-1$
    writeString(out, document);
  }

  private String buildScheduleHtml() {
    String document = appContext.getResLoader().getResourceAsString(AnalyzerContentGenerator.class,
        "views/schedule.html"); //$NON-NLS-1$

    // With debug=true the page loads the uncompressed dojo and common scripts instead.
    if (params.getStringParameter("debug", "false").equals("true")) { //$NON-NLS-1$ //$NON-NLS-2$
      document = document.replace("scripts/dojo/dojo.js", "scripts/dojo/dojo.js.uncompressed.js"); //$NON-NLS-1$ //$NON-NLS-2$
      document = document.replace("scripts/cv/common.js", "scripts/cv/common.js.uncompressed.js"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    List<ISchedule> schedules = getSchedules();
    StringBuffer scheduleHtml = new StringBuffer();
    // Each schedule becomes an option with its id as value and title as text, in getSchedules
    // order, which the edit index relies on.
    for (ISchedule schedule : schedules) {
      scheduleHtml.append("<option value=\""); //$NON-NLS-1$
      scheduleHtml.append(schedule.getId());
      scheduleHtml.append("\">").append(schedule.getTitle()); //$NON-NLS-1$
      scheduleHtml.append("</option>"); //$NON-NLS-1$
    }

    document = document.replace("${schedules}", scheduleHtml.toString()); //$NON-NLS-1$
    document = document.replace("${solution}", solution); //$NON-NLS-1$
    document = document.replace("${path}", path); //$NON-NLS-1$
    document = document.replace("${action}", action); //$NON-NLS-1$

    String emailSettings = PentahoSystem.getSystemSetting("smtp-email/email_config.xml", "mail.smtp.host", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    // An empty SMTP host setting disables the email field in the page.
    if (StringUtils.isEmpty(emailSettings)) {
      document = document.replace("${emailDisabled}", "disabled"); //$NON-NLS-1$ //$NON-NLS-2$
    } else {
      document = document.replace("${emailDisabled}", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Localization runs after every placeholder is filled, over the complete page.
    document = localizationService.translateTemplate(document);
    return document;
  }

  public void save() {
    String destination = params.getStringParameter("destination", null); //$NON-NLS-1$
    String solutionPath = ActionInfo.buildSolutionPath(solution, path, action);
    String scheduleId = params.getStringParameter("schedule-id", null); //$NON-NLS-1$
    // The format defaults to PDF and is read with fromValue.
    ReportFormatType type = ReportFormatType.fromValue(params.getStringParameter("report-format-type", "PDF")); //$NON-NLS-1$//$NON-NLS-2$
    String subscriptionName = params.getStringParameter("subscription-name", null); //$NON-NLS-1$

    // An empty name writes an error and saves nothing.
    if (StringUtils.isEmpty(subscriptionName)) {
      MessageGenerator msgGenerator = new MessageGenerator(params, contentItem, out);
      msgGenerator.writeError("Error", localizationService.getString("SubscriptionNameEmpty"), true);
      return;
    }

    ISubscriptionRepository subscriptionRepository = (ISubscriptionRepository) PentahoSystem.get(
        ISubscriptionRepository.class, appContext.getSession());
    ISubscription existingSubscription = getExistingSubscription();
    // The uniqueness check, per user and action path, runs only for new subscriptions; edits skip
    // it.
    if (existingSubscription == null
        && !subscriptionRepository.checkUniqueSubscriptionName(subscriptionName, appContext.getSession().getName(),
            solutionPath)) {
      MessageGenerator msgGenerator = new MessageGenerator(params, contentItem, out);
      msgGenerator.writeError("Error", localizationService.getString("SubscriptionAlreadyExists", subscriptionName), true);
      return;
    } 
    ISubscribeContent subscriptionContent = subscriptionRepository.getContentByActionReference(solutionPath);
    if (subscriptionContent == null) {
      throw new IllegalStateException("Unable to find subscription content for: " + solutionPath);
    }
    if (existingSubscription == null) {
      String uuid = UUIDUtil.getUUIDAsString();
      // A new subscription gets a fresh UUID and belongs to the current session user.
      existingSubscription = new Subscription(uuid, 
          appContext.getSession().getName(), subscriptionName,
          subscriptionContent, destination, 1);
    } else {
      existingSubscription.setTitle(subscriptionName);
      existingSubscription.setDestination(destination);
      // An edited subscription loses its old schedules, so only the schedule picked below stays
      // attached.
      existingSubscription.getSchedules().clear();
    }
    existingSubscription.getParameters().put("report-format-type", type.name()); //$NON-NLS-1$
    // Every repository schedule whose id matches is attached; with no schedule-id none is.
    for ( ISchedule s : (List<ISchedule>) (List) subscriptionRepository.getSchedules() ) {
      if ( s.getId().equals(scheduleId) ) {
        existingSubscription.addSchedule(s);
      }
    }
    // The repository's boolean result decides whether a success or an error message is written.
    if (subscriptionRepository.addSubscription(existingSubscription)) {
      MessageGenerator msgGenerator = new MessageGenerator(params, contentItem, out);
      msgGenerator.writeSuccess("Success", localizationService.getString("SubscriptionSaved"));
    } else {
      MessageGenerator msgGenerator = new MessageGenerator(params, contentItem, out);
      msgGenerator.writeError("Error", localizationService.getString("SubscriptionSaveFailed"), true);
    }

  }

  /**
   * writeEditSubscription checks for this parameter before reading the stored format.
   */
  @Override
  String getSubscriptionIdParameterName() {
    return "subscription-id"; //$NON-NLS-1$
  }
}
