/*
 * Turns a file drag onto a component into a callback with the dropped files. The constructor
 * attaches this object as an active, copy-only DropTarget, and drop reads the file list and hands
 * it on.
 */
package filedrop;

import app.logging.LogConfig;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Accepts files dragged onto a component and hands them to the listener.
 */
public class FileDropTarget extends DropTargetAdapter {
	private static Logger logger = LogConfig.getLogger(FileDropTarget.class);
	private Listener listener;

	public interface Listener {
		void onFilesDropped(File[] files);
	}

	public FileDropTarget(Component component, Listener listener) {
		this.listener = listener;
		// The DropTarget constructor registers this handler with the component, so no other
		// reference is needed to keep it in use.
		new DropTarget(component, DnDConstants.ACTION_COPY, this, true);
	}

	public void drop(DropTargetDropEvent event) {
		if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			event.rejectDrop();
			return;
		}
		// AWT requires the drop to be accepted before the transfer data is read.
		event.acceptDrop(DnDConstants.ACTION_COPY);
		try {
			List files = (List) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			// The source is told the drop succeeded before the listener runs.
			event.dropComplete(true);
			listener.onFilesDropped((File[]) files.toArray(new File[files.size()]));
		} catch (Exception e) {
			logger.error(e, e);
			event.dropComplete(false);
		}
	}
}
