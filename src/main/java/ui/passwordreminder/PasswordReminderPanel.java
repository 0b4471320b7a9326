/*
 * Builds a single shared Swing settings panel for a domain password-expiry reminder and ties it to
 * a cron4j schedule. Form fields are bound by key to a properties store. Construction lays out the
 * grid, loads the stored values into the fields, hands the store to the reminder service and
 * starts or stops the schedule. Both buttons first save the fields back to the store and re-apply
 * the schedule; the OK button then also runs a report at once. The inner task runs the same report
 * on the scheduler's own thread whenever the cron pattern fires.
 */
package ui.passwordreminder;

import app.settings.DataBinder;
import app.settings.SettingStore;

import app.logging.LogConfig;

import app.reminder.ReminderService;

import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.common.ui.LongRangeDocument;

import i18n.Messages;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class PasswordReminderPanel extends OkCancelPanel
{
	/**
	 * Static initializers run in textual order, and building instance below reaches applySchedule,
	 * which logs, so this field must stay above instance or logger would still be null at that
	 * point.
	 */
	private static Logger		logger	= LogConfig.getLogger(PasswordReminderPanel.class);

	// private fields
	private JTextField			domainField;
	private JTextField			domainControllerField;
	private JTextField			domainUserField;
	private JPasswordField		domainPasswordField;
	private JTextField			contextNameField;
	private JTextField			maxPasswordAgeField;
	private JTextField			daysBeforeExpireField;
	private JTextField			adminEmailField;
	private JTextField			fromEmailField;
	private JTextField			smtpHostField;
	private JTextField			smtpPortField;
	private JCheckBox			useSslBox;
	private JCheckBox			authenticationBox;
	private JTextField			smtpUserField;
	private JPasswordField		smtpPasswordField;
	private JCheckBox			sendToUsersBox;
	private JTextField			userMailSubjectField;
	private JTextArea			userMailContentArea;
	private JTextArea			adminContentArea;
	private JTextField			adminSubjectField;
	private JCheckBox			enableScheduleBox;
	private JTextField			crontabPatternField;
	/**
	 * Instance field initializers run before the constructor body, so buildPanel and initData can
	 * already use the store, binder and scheduler. This same store object is later passed to
	 * ReminderService.
	 */
	private SettingStore		propertyFile	= new SettingStore("pwdreminder.properties");
	private DataBinder			configBinder	= new DataBinder(propertyFile);
	private Scheduler			scheduler		= new Scheduler();
	/**
	 * An empty string means no task is registered with the scheduler; applySchedule tests it to
	 * choose between schedule and reschedule.
	 */
	private String				taskId			= "";
	/**
	 * Holds the last trimmed pattern that cron4j accepted, so an unchanged pattern does not
	 * trigger a reschedule.
	 */
	private String				lastPattern		= "";

	/**
	 * Created eagerly when the class initializes, so loading settings and possibly starting the
	 * scheduler both happen before getInstance first returns.
	 */
	private static PasswordReminderPanel	instance	= new PasswordReminderPanel();

	public static PasswordReminderPanel getInstance()
	{
		return PasswordReminderPanel.instance;
	}

	/**
	 * initData binds the components that buildPanel creates, so the two calls cannot be swapped.
	 */
	private PasswordReminderPanel()
	{
		super();
		buildPanel();
		initData();
	}

	@Override
	public void buildPanel()
	{
		buttonPosition = "North";
		super.buildPanel();
		// The second button is relabelled because onCancel here only saves and re-applies the
		// schedule, while onOk also runs a report.
		okButton.setText("Report Domain Password Status Now");
		cancelButton.setText(Messages.lookup("apply"));

		// Every row repeats one pattern on the shared, mutated constraints: label at column 0,
		// editor at column 1, then back to column 0 and down one row.
		contentPanel.add(new JLabel("Domain"), constraints);
		constraints.gridx = 1;
		domainField = new JTextField();
		contentPanel.add(domainField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("Domain Controller"), constraints);
		constraints.gridx = 1;
		domainControllerField = new JTextField();
		contentPanel.add(domainControllerField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("Domain User"), constraints);
		constraints.gridx = 1;
		domainUserField = new JTextField();
		contentPanel.add(domainUserField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("Domain Password"), constraints);
		constraints.gridx = 1;
		domainPasswordField = new JPasswordField();
		contentPanel.add(domainPasswordField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("Context Name"), constraints);
		constraints.gridx = 1;
		contextNameField = new JTextField();
		contentPanel.add(contextNameField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("Max Password Age"), constraints); //Days
		constraints.gridx = 1;
		maxPasswordAgeField = new JTextField();
		LongRangeDocument lrd = new LongRangeDocument(false,1L, 3650L); //1 ~ 3650 days
		maxPasswordAgeField.setDocument(lrd);
		contentPanel.add(maxPasswordAgeField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("Days Before Expire"), constraints); //Days
		constraints.gridx = 1;
		daysBeforeExpireField = new JTextField();
		LongRangeDocument lrd1=new LongRangeDocument(false,1L, 31L); //1 ~ 31 days
		daysBeforeExpireField.setDocument(lrd1);
		contentPanel.add(daysBeforeExpireField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		// The section heading spans both columns; gridwidth is reset right after, or the next
		// label would span two columns as well.
		constraints.gridwidth = 2;
		contentPanel.add(
				new JLabel("-----------------------------------------Report-----------------------------------------"),
				constraints);
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;

		
		contentPanel.add(new JLabel("Admin Email"), constraints);
		constraints.gridx = 1;
		adminEmailField = new JTextField();
		contentPanel.add(adminEmailField, constraints);
		
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel("From Email"), constraints);
		constraints.gridx = 1;
		fromEmailField = new JTextField();
		fromEmailField.setToolTipText("Please input an Email");
		contentPanel.add(fromEmailField, constraints);

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel("Admin Email Subject"), constraints);
		constraints.gridx = 1;
		adminSubjectField = new JTextField();
		contentPanel.add(adminSubjectField, constraints);

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel("Admin Email Content"), constraints);
		constraints.gridx = 1;
		adminContentArea = new JTextArea();
		JScrollPane adminContentScroll = new JScrollPane(adminContentArea);
		adminContentScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		adminContentScroll.setMinimumSize(new Dimension(100, 80));
		contentPanel.add(adminContentScroll, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel("Send To Users"), constraints);
		constraints.gridx = 1;
		sendToUsersBox = new JCheckBox();
		contentPanel.add(sendToUsersBox, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("Mail Subject"), constraints);
		constraints.gridx = 1;
		userMailSubjectField = new JTextField();
		contentPanel.add(userMailSubjectField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("Mail Content"), constraints);
		constraints.gridx = 1;
		// The content area spans three rows, so gridy then jumps by 3. For example, this area
		// lands on row 14 and covers rows 14 to 16; gridy becomes 17, and the SMTP heading's own
		// increment puts it on row 18, leaving row 17 empty. fill is never reset, so every later
		// component is also added with BOTH.
		constraints.gridheight = 3;
		constraints.fill = GridBagConstraints.BOTH;
		userMailContentArea = new JTextArea();
		JScrollPane userMailContentScroll = new JScrollPane(userMailContentArea);
		userMailContentScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		userMailContentScroll.setMinimumSize(new Dimension(100, 80));
		contentPanel.add(userMailContentScroll, constraints);
		constraints.gridx = 0;
		constraints.gridy += 3;
		constraints.gridheight = 1;


	
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.gridwidth = 2;
		contentPanel.add(
				new JLabel("-----------------------------------------SMTP-----------------------------------------"),
				constraints);
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("SMTP Host"), constraints);
		constraints.gridx = 1;
		smtpHostField = new JTextField();
		contentPanel.add(smtpHostField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("SMTP Port"), constraints);
		constraints.gridx = 1;
		smtpPortField = new JTextField();
		// The same range-limited document as the day fields, here bounded 1 to 65534 for a port
		// number.
		LongRangeDocument srd = new LongRangeDocument(false,1L, 65534L);
		smtpPortField.setDocument(srd);
		contentPanel.add(smtpPortField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("Use SSL"), constraints);
		constraints.gridx = 1;
		useSslBox = new JCheckBox();
		contentPanel.add(useSslBox, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("Authentication"), constraints);
		constraints.gridx = 1;
		authenticationBox = new JCheckBox();
		contentPanel.add(authenticationBox, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("SMTP User"), constraints);
		constraints.gridx = 1;
		smtpUserField = new JTextField();
		contentPanel.add(smtpUserField, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("SMTP Password"), constraints);
		constraints.gridx = 1;
		smtpPasswordField = new JPasswordField();
		contentPanel.add(smtpPasswordField, constraints);

		constraints.gridx = 0;
		constraints.gridy++;
		constraints.gridwidth = 2;
		contentPanel.add(
				new JLabel("-----------------------------------------Schedule-----------------------------------------"),
				constraints);
		constraints.gridwidth = 1;
		

	

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		contentPanel.add(new JLabel("Enable Schedule"), constraints);
		constraints.gridx = 1;
		enableScheduleBox = new JCheckBox();
		contentPanel.add(enableScheduleBox, constraints);
		constraints.gridx = 0;
		constraints.gridy++;

		contentPanel.add(new JLabel("UNIX Crontab-like Pattern"), constraints);
		constraints.gridx = 1;
		crontabPatternField = new JTextField();
		contentPanel.add(crontabPatternField, constraints);

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;

		constraints.gridx = 1;

		// event listener
		authenticationBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent event)
			{
				JCheckBox source = (JCheckBox) event.getSource();
				smtpUserField.setEnabled(source.isSelected());
				smtpPasswordField.setEnabled(source.isSelected());
			}
		});

		sendToUsersBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent event)
			{
				JCheckBox source = (JCheckBox) event.getSource();
				userMailSubjectField.setEnabled(source.isSelected());
				userMailContentArea.setEnabled(source.isSelected());
			}
		});

		enableScheduleBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent event)
			{
				JCheckBox source = (JCheckBox) event.getSource();
				crontabPatternField.setEnabled(source.isSelected());
			}
		});
	}

	@Override
	public void initData()
	{
		//binding to property file
		configBinder.bind("domain", domainField, "");
		// These keys are the names written to the properties file. Renaming one, including
		// domainControler as it is spelled, means values already saved under the old key are no
		// longer read.
		configBinder.bind("domainControler", domainControllerField, "");
		configBinder.bind("domainUser", domainUserField, "");
		configBinder.bind("domainPwd", domainPasswordField, "",true);
		configBinder.bind("ldapContextName", contextNameField, "");
		configBinder.bind("maxPasswordAge", maxPasswordAgeField, "42");
		configBinder.bind("daysBeforeExpire", daysBeforeExpireField, "15");
		configBinder.bind("adminEmail", adminEmailField, "");
		configBinder.bind("from", fromEmailField, "");
		configBinder.bind("adminSubject", adminSubjectField, "");
		configBinder.bind("adminContent", adminContentArea, "");
		configBinder.bind("sendToUser", sendToUsersBox, "false");
		configBinder.bind("userMailSubject", userMailSubjectField, "");
		configBinder.bind("userMailContent", userMailContentArea, "");
		configBinder.bind("smtpHost", smtpHostField, "");
		configBinder.bind("smtpPort", smtpPortField, "");
		configBinder.bind("needToDoSmtpAuth", authenticationBox, "false");
		configBinder.bind("smtpUser", smtpUserField, "");
		configBinder.bind("smtpPassword", smtpPasswordField, "",true);
		configBinder.bind("useSSL", useSslBox, "false");
		configBinder.bind("useSchedule", enableScheduleBox, "false");
		// In cron4j syntax this default fires at minute 00 of hour 09 on weekdays 1 to 5, Monday
		// to Friday.
		configBinder.bind("crontabPattern", crontabPatternField, "00 09 * * 1,2,3,4,5");

		configBinder.loadToComponents();
		ReminderService.getInstance().setSettings(propertyFile);

		// The enabled states are synced by hand because setSelected only fires an ItemEvent when
		// the state changes. A box that starts unticked and loads false fires nothing, so without
		// these lines its dependent fields would stay enabled.
		userMailSubjectField.setEnabled(propertyFile.getBoolean("sendToUser", false));
		userMailContentArea.setEnabled(propertyFile.getBoolean("sendToUser", false));

		smtpUserField.setEnabled(authenticationBox.isSelected());
		smtpPasswordField.setEnabled(authenticationBox.isSelected());

		crontabPatternField.setEnabled(enableScheduleBox.isSelected());
		// At startup this starts the schedule when the stored useSchedule is true and leaves the
		// scheduler idle otherwise.
		applySchedule();
	}

	/**
	 * Reads useSchedule from the store, not from the checkbox, but reads the pattern from the text
	 * field. Callers must therefore save the components first. The three outcomes are: disabled,
	 * which stops everything; no task yet, which schedules and starts; a task already running,
	 * which reschedules only if the pattern changed.
	 */
	private void applySchedule()
	{
		// When disabled, the scheduler is stopped and the task removed only if it was running.
		// taskId is cleared so that re-enabling goes through the schedule branch again.
		if (!propertyFile.getBoolean("useSchedule", false))
		{
			if (scheduler.isStarted())
			{
				scheduler.stop();
				scheduler.deschedule(taskId);
				logger.info("The domain password reminder schedule is stopped!");
				taskId = "";
			}
			return;
		}
		// Trimming keeps surrounding spaces from counting as a change when compared with
		// lastPattern.
		String s = crontabPatternField.getText().trim();
		if (s != null)
		{
			// An invalid pattern throws from schedule before start is reached, so the scheduler
			// stays stopped, and lastPattern changes only after success.
			if (taskId.equals(""))
			{
				try
				{
					logger.info("Start domain password reminder schedule task.");
					taskId = scheduler.schedule(s, new ScheduledReminderTask());
					scheduler.start();
					lastPattern = s;
				}
				catch (InvalidPatternException e)
				{
					logger.error(e, e);
					logger.warn("The reminder schedule is not started!");
					taskId = "";
				}
			}
			else
			{
				// For example, with lastPattern "00 09 * * 1,2,3,4,5" and the field now holding
				// "30 08 * * *", the task is rescheduled; the identical text makes no scheduler
				// call.
				if (!lastPattern.equals(s))
				{
					logger.info("Reschedule domain password reminder task.");
					try
					{
						scheduler.reschedule(taskId, s);
						lastPattern = s;
					}
					catch (InvalidPatternException e)
					{
						logger.error(e, e);
						logger.warn("The password reminder reschedule is not successfully!");
						// After a failed reschedule, the old task is removed and the scheduler
						// stopped, so the cleared taskId sends the next call through the
						// schedule branch.
						scheduler.deschedule(taskId);
						scheduler.stop();
						taskId = "";
					}
				}
			}
		}

	}

	@Override
	protected void onOk()
	{
		// Saving first means the store passed to ReminderService already holds the current field
		// values when the report starts.
		refreshSchedule();
		ReminderService.getInstance().runReport();
	}

	@Override
	protected void onCancel()
	{
		refreshSchedule();
	}

	private void refreshSchedule()
	{
		// Saving must come before applying, because applySchedule reads useSchedule from the
		// store. In the reverse order, ticking or unticking the box would only take effect on the
		// next click.
		configBinder.saveFromComponents();
		applySchedule();
	}

	/**
	 * Wraps the shared panel in a dialog marked to exit on close, for running the panel on its
	 * own.
	 */
	public static void showStandalone(String[] args)
	{
		PasswordReminderPanel panel = PasswordReminderPanel.getInstance();
		BaseDialog dialog = new BaseDialog(panel);
		dialog.setExitOnClose(true);
		dialog.pack();
		dialog.setVisible(true);

	}

	/**
	 * cron4j calls execute on its own thread, not the Swing event thread, each time the pattern
	 * matches. The overridden flags report to cron4j that this task supports pausing, stopping,
	 * and completeness and status tracking.
	 */
	private class ScheduledReminderTask extends Task
	{
		/*
		 * (non-Javadoc)
		 * 
		 * @see it.sauronsoftware.cron4j.Task#canBePaused()
		 */
		@Override
		public boolean canBePaused()
		{

			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see it.sauronsoftware.cron4j.Task#canBeStopped()
		 */
		@Override
		public boolean canBeStopped()
		{

			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see it.sauronsoftware.cron4j.Task#supportsCompletenessTracking()
		 */
		@Override
		public boolean supportsCompletenessTracking()
		{

			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see it.sauronsoftware.cron4j.Task#supportsStatusTracking()
		 */
		@Override
		public boolean supportsStatusTracking()
		{

			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * it.sauronsoftware.cron4j.Task#execute(it.sauronsoftware.cron4j.TaskExecutionContext
		 * )
		 */
		@Override
		public void execute(TaskExecutionContext context) throws RuntimeException
		{
			// Runs the same report as the OK button, through the shared ReminderService instance.
			ReminderService.getInstance().runReport();
		}
	}
}
