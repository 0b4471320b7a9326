/*
 * Runs a standalone window for dongle management, with its own main entry point. main applies the
 * system look and feel, builds the frame and places it at the saved position. It then shows a
 * frame whose content is the shared DongleTabPanel. Closing the window goes through exit, which
 * saves the size and position under the same "gui_frame_*" keys as VpnMainFrame and then ends the
 * JVM.
 */
package com.elviro.vpn.gui.usb;

import app.logging.LogConfig;
import i18n.Messages;

import com.elviro.common.OsDetector;
import com.elviro.common.CommonUtils;
import com.elviro.vpn.common.ConfigManager;
import com.elviro.vpn.gui.ButtonIcons;

import java.awt.Point;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class DongleManagement extends JFrame
{
	private static Logger logger = LogConfig.getLogger( DongleManagement.class );
	public static DongleManagement frameHandle = null;
	public DongleManagement()
	{
		ButtonIcons.loadDefaultIcons();
		// exit reads frameHandle, so it must be set before the frame can be closed. If it were
		// null, the resulting exception would be caught and the process would end with -99.
		frameHandle = this;
		initialize();
	}
	private void initialize()
	{

		this.setSize( ConfigManager.getInt( "gui_frame_width", 800 ), ConfigManager.getInt( "gui_frame_height", 600 ) );
		// Adds two icons from classpath resources to the shared ButtonIcons table under the keys
		// "sd32" and "log32".
		ButtonIcons.putIcon( "sd32", new ImageIcon( DongleManagement.class.getResource( "/images/usb/sd32.png" ) ) );
		ButtonIcons.putIcon( "log32", new ImageIcon( DongleManagement.class.getResource( "/images/cluster/log32.png" ) ) );
		
		this.setIconImage( ButtonIcons.getIcon( "logo" ).getImage() );
		this.setTitle( "VPN Dongle Management" );
		this.setContentPane( DongleTabPanel.getInstance() );
		this.setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
		this.addWindowListener( new java.awt.event.WindowAdapter()
		{

			public void windowClosing( WindowEvent e )
			{
				exit( 0 );
			}
		} );
	}
	
	/**
	 * Prompts unless "exitWithoutConfirm" is set, and returns false on cancel. Otherwise it saves
	 * the geometry and exits with the given code. Any Throwable exits with -99 instead.
	 */
	public static boolean exit( int code )
	{
		try
		{
			if ( !ConfigManager.getBoolean( "exitWithoutConfirm", false) )
			{
				if ( JOptionPane.showConfirmDialog( null, "Do you want to exit dongle management?", Messages.lookup("confirm"), JOptionPane.OK_CANCEL_OPTION ) != JOptionPane.OK_OPTION )
					return false;
			}
			
			ConfigManager.setValue( "gui_frame_height", frameHandle.getHeight() + "" );
			ConfigManager.setValue( "gui_frame_width", frameHandle.getWidth() + "" );
			ConfigManager.setValue( "gui_frame_location_x", frameHandle.getLocation().x + "" );
			ConfigManager.setValue( "gui_frame_location_y", frameHandle.getLocation().y + "" );
			
			frameHandle.setVisible( false );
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
	
	/**
	 * Only runs on Windows or Mac. It sets the default font size to 13 for the TW and HK country
	 * locales and to 12 for all others. If setting the look and feel fails, the error is logged
	 * and the font is still set.
	 */
	private static void configureLookAndFeel()
	{
		if ( OsDetector.isWindows() || OsDetector.isMac() )
		{
			try
			{
				UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
			}
			catch ( Exception e )
			{
				logger.error( e, e );
			}
			if ( !Locale.getDefault().getCountry().equals( "TW" ) && !Locale.getDefault().getCountry().equals( "HK" ) )
				CommonUtils.setDefaultFontSize( 12 );
			else
				CommonUtils.setDefaultFontSize( 13 );
		}
	}

	public static void main( String[] args )
	{
		configureLookAndFeel();
		DongleManagement main = new DongleManagement();
		// With no saved location, the window is placed at (0, 0).
		CommonUtils.setWindowLocation( main, new Point( ConfigManager.getInt( "gui_frame_location_x", 0 ), ConfigManager.getInt( "gui_frame_location_y", 0 ) ) );
		main.setVisible( true );	
		
	}
}
