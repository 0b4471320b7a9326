/*
 * Swing panel whose OK and Cancel buttons are repurposed. OK opens an external translator on the
 * selected language resource file, and Cancel exports "config/res" as a zip. The combo lists the
 * names returned by Messages.lookup(). The translator class is loaded by reflection, with the name
 * overridable through the "translator.mainclass" system property, and runs on its own thread so
 * the dialog stays responsive.
 */
package app.translation;

import i18n.Messages;

import com.elviro.common.CommonUtils;
import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.OkCancelPanel;
import com.elviro.common.ui.FileDialogs;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import compress.ZipUtils;

/**
 * 国际语言及定制资源管理
 */
public class TranslationPanel extends OkCancelPanel
{
	private JComboBox languageCombo=new JComboBox();
	
	public TranslationPanel()
	{
		 setName("Translation");
		 
		 okButton.setText("Create/Fix Translation");
		 okButton.setToolTipText("You can create new translation or review and fix translation error.");
		 cancelButton.setText("Export Translation");
		 cancelButton.setToolTipText("You can send the exported file to us. \nMaybe we use your translation in next version.");
		 buildPanel();
	}

	@Override
	public void buildPanel()
	{
		super.buildPanel();
		// Each row puts a label at gridx 0 and its field at gridx 1, then resets gridx and moves
		// gridy down one.
		contentPanel.add(new JLabel("Language Resource Module:"), constraints);
		constraints.gridx++;
		contentPanel.add(languageCombo, constraints);
		constraints.gridx=0;
		constraints.gridy++;
		
		for(String language:Messages.lookup())
		{
			languageCombo.addItem(language);
		}
	}

	@Override
	protected void onOk()
	{
		String selectedItem=(String)languageCombo.getSelectedItem();
		// Tries three names in turn. Example: for "messages" it tries
		// config/res/messages.properties, then messages_en.properties, then
		// messages_en_US.properties.
		String basePath=System.getProperty("user.dir")+"/config/res/"+selectedItem+".properties";
		File file = new File(basePath);
		if(!file.exists())
		{
			basePath=System.getProperty("user.dir")+"/config/res/"+selectedItem+"_en.properties";
			file= new File(basePath);
			
			if(!file.exists())
			{
				basePath=System.getProperty("user.dir")+"/config/res/"+selectedItem+"_en_US.properties";
				file=new File(basePath);
				
				if(!file.exists())
				{
					// Only logs; the last candidate path is still handed to the translator.
					logger.error("Please make sure there is a file named \""+System.getProperty("user.dir")+"/config/res/"+selectedItem+".properties"+"\"");
				}
			}
		}
		
		String files[]={file.getAbsolutePath()};
		
		System.setProperty("my.root.dir", System.getProperty("user.dir")+"/3rd");
		
		Thread inner=new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// Exceptions escaping the translator are dropped; launchTranslator already
					// prints the reflection failures it catches.
					launchTranslator(files);	
				}catch(Exception ex){}
			}
			
		};
		inner.start();
	}

	@Override
	protected void onCancel()
	{
		ZipUtils zip=new ZipUtils(true);
		
		// A null result means the user cancelled, and nothing is exported; the default name gets
		// 11 random characters.
		String path=FileDialogs.showDialog(1, ".zip", "Language_Resource_"+CommonUtils.randomString(11), Messages.lookup("export"));
		if(path==null)
		{
			return;
		}
		
		// Appends the extension when the user left it off.
		if(!path.endsWith(".zip"))
		{
			path+=".zip";
		}
		
		zip.zipFile(path, "config/res");
		zip.finishZip();
	}

	
	public  void launchTranslator(String[] args)
	{
		try {
			final String translatorMain = System.getProperty("translator.mainclass",
					"org.zaval.tools.i18n.translator.Main");

			Object unused = null;
			Class mainClass = Class.forName(translatorMain);

			// The method is invoked with a null target, so it has to be static.
			Method main = mainClass.getDeclaredMethod("main", new Class[]{String[].class});

			String[] mainArgs = Arrays.copyOfRange(args, 0, args.length);
			if (logger.isDebugEnabled())
				logger.debug("invoking " + mainClass.getName() + ".main()");

			// Wrapping in Object[] passes the String[] as the single argument instead of spreading
			// it as varargs.
			main.invoke(null, new Object[]{mainArgs});
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		}
	}

	public static void main3(String[] args)
	{
		// Standalone launcher that shows the panel in a dialog.
		BaseDialog baseDialog=new BaseDialog(new TranslationPanel());
		baseDialog.pack();
		baseDialog.setVisible(true);
	}

}
