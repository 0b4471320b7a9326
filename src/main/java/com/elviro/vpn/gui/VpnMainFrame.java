/*
 * Provides the main Swing window of the VPN program and its shutdown path. The constructor records
 * the frame in the static instance, builds the content pane and sets itself as the default parent
 * for dialogs. It also installs file-drop handling and replaces the AWT event queue. The frame is
 * reached from the tray menu, tray double clicks, Mac app handlers, the service wrapper
 * (WrapperListener) and single-instance commands (CommandListener), and these lead to
 * showMainFrame or to one of the exit methods. Every exit path ends in exitApplication, where the
 * static exiting flag makes sure shutdown runs at most once.
 */
package com.elviro.vpn.gui;

import vpn.license.LicensePanel;

import app.logging.LogConfig;
import app.singleinstance.CommandListener;
import startup.MacAppHandlers;
import awtfix.AwtEventQueue;
import backup.BackupRestore;
import filedrop.FileDropTarget;
import i18n.Messages;
import app.core.Launcher;
import tray.TrayManager;

import com.elviro.common.OsDetector;
import com.elviro.common.CommonUtils;
import com.elviro.common.ui.AboutDialog;
import com.elviro.common.ui.BaseDialog;
import com.elviro.common.ui.DialogUtils;
import com.elviro.common.ui.FileDialogs;
import com.elviro.common.ui.RadioOptionPanel;
import com.elviro.common.ui.viewer.OpenProxy;
import com.elviro.vpn.common.ClientSettings;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.common.VPNMonitor;
import com.elviro.vpn.common.VpnController;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class VpnMainFrame extends JFrame implements ActionListener, WrapperListener, CommandListener
{
	private static Logger logger = LogConfig.getLogger( VpnMainFrame.class );
	private JPanel rootPanel = null;
	private JPanel viewPanel = null;
	public static VpnMainFrame instance = null;
	private static boolean exiting = false;
	private JPopupMenu trayPopupMenu;
	private String tag = "";

	/**
	 * Builds the panel once and caches it. The "useOutlookStyle" setting picks mainpanel.MainPanel
	 * when true and this package's MainPanel otherwise (the default is false).
	 */
	private JPanel getViewPanel()
	{
		if ( viewPanel == null )
		{
			if ( ConfigManager.getBoolean( "useOutlookStyle", false ) )
				viewPanel = mainpanel.MainPanel.getInstance();
			else
				viewPanel = MainPanel.getInstance();
		}
		return viewPanel;
	}

	/**
	 * Calls setClusterPeer with the visibility flag each time the frame is shown or hidden, just
	 * as the window listener in initialize does on iconify and deiconify.
	 */
	public void setVisible( boolean b )
	{
		super.setVisible( b );
		ClientSettings.getInstance().setClusterPeer( b );
	}
	
	

	public VpnMainFrame()
	{

		ButtonIcons.loadDefaultIcons();
		// The instance is assigned before initialize so that the static helpers and listeners that
		// use instance point at this frame.
		instance = this;
		initialize();
		BaseDialog.setDefaultOwner( this );
		FileDialogs.parentFrame = this;
		new FileDropTarget( this, new FileDropTarget.Listener()
		{
			@Override
			public void onFilesDropped( File[] files )
			{
				VpnMainFrame.openFiles( files );
			}
		} );
		DialogUtils.setParentComponent( this );

		Toolkit.getDefaultToolkit().getSystemEventQueue().push( new AwtEventQueue() );

	}
	
	/**
	 * Only the first dropped file is used, and the action depends on its suffix and mode. In
	 * client mode only ".cfg" is imported. Otherwise ".lic" installs a license and ".bck" restores
	 * a backup. ".up" is checked in both modes, so "/tmp/a.up" asks to confirm and then launches
	 * the update with args {".", "/tmp/a.up"}. An empty array does nothing.
	 */
	public static void openFiles( File[] files )
	{
		if ( files.length > 0 )
		{
			String file = files[0].getAbsolutePath();
			if ( ClientSettings.getInstance().isClientMode() )
			{
				if ( file.endsWith( ".cfg" ) )
					ImportExportPanel.runImport( file );
			}
			else
			{
				if ( file.endsWith( ".lic" ) )
					LicensePanel.getInstance().installLicenseFile( files[0] );
				else if ( file.endsWith( ".bck" ) )
				{
					BackupRestore.prepare();
					BackupRestore.restore( file );
				}
			}
			if ( file.endsWith( ".up" ) )
			{
				if ( JOptionPane.showConfirmDialog( null, Messages.lookup( "update", "doYouWantToUpdatePackage" ), Messages.lookup("confirm"), JOptionPane.OK_CANCEL_OPTION )  == JOptionPane.OK_OPTION )
				{
					String[] args = new String[] { ".", file} ;
					Launcher.restartPending = false;
					Launcher.launch( args );
				}
			}

		}
	}

	/**
	 * Turning always-on-top on and then off after toFront pulls the window above other
	 * applications without leaving it pinned there.
	 */
	public static void showMainFrame()
	{
		instance.setVisible( true );
		instance.setExtendedState( Frame.NORMAL );
		instance.setAlwaysOnTop( true );
		instance.toFront();
		instance.setAlwaysOnTop( false );
	}

	public static boolean exit()
	{
		return exitApplication( 0, false, true);
	}

	public static boolean exitWithCode( int code, boolean checkConfirmDialog )
	{
		return exitApplication( code, checkConfirmDialog, true);
	}

	/**
	 * Passing true for checkConfirmDialog skips the exit prompt. The prompt is also skipped when
	 * "exitWithoutConfirm" is set. Cancelling the prompt, or calling this during a shutdown
	 * already in progress, returns false. Any Throwable during shutdown ends the process with code
	 * -99.
	 */
	public static boolean exitApplication( int code, boolean checkConfirmDialog, boolean shutdown )
	{
		try
		{
			if ( exiting )
				return false;
			if ( !ConfigManager.getBoolean( "exitWithoutConfirm", false) && !checkConfirmDialog )
			{
				if ( JOptionPane.showConfirmDialog( null, Messages.lookup("exit_warning"), Messages.lookup("confirm"), JOptionPane.OK_CANCEL_OPTION ) != JOptionPane.OK_OPTION )
					return false;
			}
			// The flag is set only after the user has confirmed, so a cancelled prompt leaves
			// later exit attempts possible.
			exiting = true;

			if ( logger.isDebugEnabled() )
				logger.debug( "Ready to close all services!" );

			// Saves the window size and position, which initialize and DongleManagement read back
			// through the same keys.
			ConfigManager.setValue( "gui_frame_height", instance.getHeight() + "" );
			ConfigManager.setValue( "gui_frame_width", instance.getWidth() + "" );
			ConfigManager.setValue( "gui_frame_location_x", VpnMainFrame.instance.getLocation().x + "" );
			ConfigManager.setValue( "gui_frame_location_y", VpnMainFrame.instance.getLocation().y + "" );

			try
			{
				// A failure to stop the VPN is logged, and shutdown continues.
				VpnController.getInstance().stopVpn();
			}
			catch ( Throwable e )
			{
				logger.error( e, e );
			}
			
			if ( TrayManager.getInstance() != null )
			{
				TrayManager.getInstance().dispose();
				// Waits 500 ms after disposing the tray icon before shutdown continues.
				CommonUtils.sleep( 500 );
			}

			ClientSettings.getInstance().applyUserNames();

			if ( OsDetector.isWindows() )
			{
				try
				{
					// Sends control code 1 through the wrapper to the service named for the
					// current mode, and ignores any exception it throws.
					if ( !ClientSettings.getInstance().isClientMode() )
						WrapperManager.sendServiceControlCode( "VPNXSERVER", 1 );
					else
						WrapperManager.sendServiceControlCode( "VPNXCLIENT", 1 );
				}
				catch (Exception e) {}
			}

			instance.setVisible( false );
			if ( OsDetector.isMac() )
				OpenProxy.stop();

			// Only when shutdown is true is VPNMonitor.sendExit called before the JVM exits.
			if ( shutdown )
				VPNMonitor.sendExit();
			System.exit( code );
			return true;
		}
		catch ( Throwable e )
		{
			logger.fatal( "exit fatal error!" );
			System.exit( -99 );
			return true;
		}
	}

	public void actionPerformed( ActionEvent e )
	{
		// Handles only the two tray menu items built in addTrayListener. Their commands are
		// compared ignoring case.
		String command = ((JMenuItem)(e.getSource())).getActionCommand();
		if ( command.equalsIgnoreCase( "exit" ) )
			exit();
		else if ( command.equalsIgnoreCase( "show" ) )
		{
			trayPopupMenu.setVisible( false );
			showMainFrame();
		}
	}

	/**
	 * Only called on Windows. It does nothing if no TrayManager exists, in which case
	 * trayPopupMenu stays null.
	 */
	private void addTrayListener()
	{
		if ( TrayManager.getInstance() != null )
		{
			TrayManager.getInstance().addListener( new FrameDoubleClickAdapter() );
			trayPopupMenu = new JPopupMenu();
			addTrayMenuItem( Messages.lookup( "vpn", "showMainFrame" ), "showMainFrame", "show" );
			addTrayMenuItem( Messages.lookup( "exit" ), "exit", "exit" );
			TrayManager.getInstance().setPopupMenu( trayPopupMenu );
		}
	}

	private void addTrayMenuItem( String text, String icon, String command )
	{
		JMenuItem item = new JMenuItem( text, ButtonIcons.getIcon( icon ) );
		item.setActionCommand( command );
		item.addActionListener( this );
		trayPopupMenu.add( item );
	}

	private void initialize()
	{

		this.setSize( ConfigManager.getInt( "gui_frame_width", 800 ), ConfigManager.getInt( "gui_frame_height", 600 ) );

		this.setContentPane( createContentPane() );
		this.setIconImage( ButtonIcons.getIcon( "logo" ).getImage() );
		if ( OsDetector.isWindows() )
			addTrayListener();
		// The close button does nothing by default, so that the listener below can decide whether
		// to hide the window or exit.
		this.setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );

		this.addWindowListener( new java.awt.event.WindowAdapter()
		{
			public void windowIconified( WindowEvent e )
			{
				ClientSettings.getInstance().setClusterPeer( false );
			}

			public void windowDeiconified( WindowEvent e )
			{
				ClientSettings.getInstance().setClusterPeer( true );
			}

			public void windowClosing( WindowEvent e )
			{
				// On Windows, on Mac, or on a Java version starting with "1.6", the setting
				// "closeAction" decides what closing does: 0 hides the window, 1 exits without a
				// prompt, and -1 (the default) asks each time. On any other platform closing calls
				// exit(), which prompts unless "exitWithoutConfirm" is set.
				if ( OsDetector.isWindows() || OsDetector.isMac() || OsDetector.getJavaVersion().startsWith( "1.6" ) )
				{
					int closeAction = ConfigManager.getInt( "closeAction", -1);
					if ( closeAction < 0 )
					{
						String[] options = new String[] {Messages.lookup("minimizeToTrayIcon"), Messages.lookup("exit") };
						RadioOptionPanel option = new RadioOptionPanel( 2, options, Messages.lookup("rememberDecision"), closeAction, closeAction!=-1 );
						option.buildPanel();
						BaseDialog dialog = new BaseDialog( option );
						dialog.setSize( 400, 200 );
						dialog.setModal( true );
						dialog.setVisible( true );
						if ( option.isConfirmed() )
						{
							// If "remember" is left unchecked, -1 is stored so that the dialog
							// appears again on the next close.
							if ( option.isRememberChecked() )
								ConfigManager.setValue("closeAction", option.getSelectedIndex()+"" );
							else
								ConfigManager.setValue("closeAction", "-1" );
								
							if ( option.getSelectedIndex() == -1 )
								return;
							else if ( option.getSelectedIndex() == 0 )
								instance.setVisible( false );
							else if ( option.getSelectedIndex() == 1 )
								exitWithCode( 0, false );
						}
					}
					else if ( closeAction == 0 )
						instance.setVisible( false );
					else if ( closeAction == 1 )
						exitWithCode( 0, false );
				}
				else
					exit();
			}
		} );
		if ( OsDetector.isMac() )
			registerMacHandlers();
	}

	public void about()
	{
		AboutDialog dlg = AboutDialog.getInstance( getInstance(), ButtonIcons.getIcon( "logo_128" ) );
		CommonUtils.centerWindow( dlg );
		dlg.setVisible( true );
	}

	/**
	 * Looks up exit, about and showMainFrame by reflection on the runtime class and registers them
	 * as the Mac quit, about and open handlers. If a lookup fails, the error is logged and the
	 * remaining handlers are not registered.
	 */
	public void registerMacHandlers()
	{
		if ( OsDetector.isMac() )
		{
			try
			{
				MacAppHandlers.setQuitHandler( this, ( ( Object )this ).getClass().getDeclaredMethod( "exit", ( Class[] )null ) );
				MacAppHandlers.setAboutHandler( this, ( ( Object )this ).getClass().getDeclaredMethod( "about", ( Class[] )null ) );
				MacAppHandlers.setOpenHandler( this, ( ( Object )this ).getClass().getDeclaredMethod( "showMainFrame", ( Class[] )null ) );
			}
			catch ( Exception e )
			{
				logger.error( e, e );
			}
		}
	}

	/**
	 * Also updates the tray icon's title so that it shows the same text as the window.
	 */
	@Override
	public void setTitle( String title )
	{
		super.setTitle( title );
		if ( TrayManager.getInstance() != null )
			TrayManager.getInstance().updateTitle( title );
	}

	private JPanel createContentPane()
	{
		if ( rootPanel == null )
		{
			rootPanel = new JPanel();
			rootPanel.setLayout( new BorderLayout() );
			rootPanel.add( getViewPanel(), BorderLayout.CENTER );
		}
		return rootPanel;
	}

	private class FrameDoubleClickAdapter extends MouseAdapter
	{
		@Override
		public void mousePressed( MouseEvent e )
		{
			// On Windows a tray click brings up the window only with the left button and a click
			// count of exactly two. Elsewhere any button with two or more clicks does.
			if ( OsDetector.isWindows() )
			{
				if ( ( e.getModifiers() & InputEvent.BUTTON1_MASK ) != 0 )
					if ( e.getClickCount() == 2 )
						showMainFrame();
			}
			else
			{
				if ( e.getClickCount() >= 2 )
					showMainFrame();

			}
		}
	}

	public static VpnMainFrame getInstance()
	{
		return VpnMainFrame.instance;
	}

	public static void setInstance( VpnMainFrame instance )
	{
		VpnMainFrame.instance = instance;
	}

	/**
	 * Returns null, meaning the wrapper start succeeded and the frame takes no further action
	 * there.
	 */
	public Integer start( String[] arg0 )
	{
		return null;
	}

	/**
	 * Exits without a prompt. 0 is returned only if exitWithCode came back, for example because a
	 * shutdown was already in progress.
	 */
	public int stop( int arg0 )
	{
		exitWithCode( 0, true );
		return 0;
	}

	/**
	 * A logoff event while running as a Windows service is only logged. Every other control event
	 * stops the wrapper with code 0.
	 */
	public void controlEvent( int code )
	{
		if ( ( code == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT ) && ( WrapperManager.isLaunchedAsService() ) )
			logger.info( "The windows user logoff the windows." );
		else
			WrapperManager.stop( 0 );
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag( String tag )
	{
		this.tag = tag;
	}

	/**
	 * Only the exact string "show vpnx" is handled, and any other command is ignored.
	 */
	public void onCommand( String command )
	{
		if ( command.equals( "show vpnx" ) )
		{
			showMainFrame();
		}
		
	}

}
