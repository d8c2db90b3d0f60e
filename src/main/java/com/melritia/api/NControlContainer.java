/*
 * Hosts a .NET UI element inside a Java AWT panel. The constructor places the element in a
 * borderless Forms form, either directly when it is a Forms Control or through an ElementHost. A
 * hierarchy listener waits until the panel and its frames are visible. It then embeds the form
 * into the panel's native window through a helper object, using the AWT peer handle or a JavaFX
 * extension. Listeners on the ancestor keep the form sized to the panel and close it with its
 * window. A static initializer loads the UI assemblies, builds an invisible shared form and starts
 * a repeating task that pumps Forms messages.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.lang.reflect.Field;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class NControlContainer extends Panel  {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every container: zero size, hidden from the taskbar, borderless, with black as
	 * both background and transparency key so it draws nothing visible.
	 */
	private static NObject dummyForm;
	static
	{
		try {
			// These calls also initialize the gateway if needed. A failure is printed and the
			// class still loads, though the shared form below may then fail as well.
			Melritia.addReference("System.Drawing");
			Melritia.addReference("System.Windows.Forms");
			Melritia.addReference("PresentationFramework");
			Melritia.addReference("WindowsFormsIntegration.dll");
		} catch (MelritiaException e1) {
			e1.printStackTrace();
		}
		
		// Create dummy form
		try {
			dummyForm = Melritia.New("Form");
			dummyForm.set("Width", 0);
			dummyForm.set("Height", 0);
			dummyForm.set("ShowInTaskbar", false);
			dummyForm.set("FormBorderStyle", new NEnum("FormBorderStyle", "None"));
			dummyForm.set("BackColor", Melritia.getType("System.Drawing.Color").getRef("Black"));
			dummyForm.set("TransparencyKey", Melritia.getType("System.Drawing.Color").getRef("Black"));
		} catch (MelritiaException e) {
			e.printStackTrace();
			}
		// Started once, when the class loads.
		PumpWinFormsEvents();
	}
	
	/**
	 * Cached by getAncestor once found and never cleared, so later reparenting is not noticed.
	 */
	private Component parentFrame;
	private NObject host;
	private NObject userControl;
	private NObject embedControlHelper;
	private NObject elementHost;

	private boolean mainFrameEventsRegistered = false;
	private boolean internalFrameEventsRegistered = false;
	/**
	 * Set when the enclosing internal frame starts closing; it stops later resizing and
	 * re-embedding.
	 */
	private boolean disposing = false;
	private boolean embedded = false;
	/**
	 * Static, so one container closing stops resizing in every container and ends the shared
	 * message pump.
	 */
	private static boolean closing = false;
	/**
	 * -1 until getAncestor runs, then 1 for a JInternalFrame ancestor and 0 otherwise, including
	 * when no ancestor was found.
	 */
	private int isJInternalFrame = -1;
	private NControlContainerFxExt fxExt;
	
	/**
	 * Creates the host form and helper at once; embedding waits for the hierarchy listener.
	 */
	public NControlContainer(NObject userControl) throws MelritiaException {
		
		this.userControl = userControl;
		NObject controlType = Melritia.New("System.Windows.Forms.Control");
		embedControlHelper = Melritia.New("SicsClrController.SupportingLibs.EmbedControlHelper");
		host = Melritia.New("System.Windows.Forms.Form");

		// Asks .NET whether the user control's type derives from Forms Control. If so it is docked
		// straight into the host, otherwise it is docked as the Child of an ElementHost.
		if ((boolean)((NObject) controlType.invoke("GetType")).invoke("IsAssignableFrom", this.userControl.<NObject>invoke("GetType"))) {
			this.userControl.set("Dock", new NEnum("DockStyle", "Fill"));
			host.getRef("Controls").invoke("Add", userControl);
		} else {
			elementHost = Melritia.New("System.Windows.Forms.Integration.ElementHost");
			elementHost.set("Dock", new NEnum("DockStyle", "Fill"));
			elementHost.set("Child", this.userControl);
			host.getRef("Controls").invoke("Add", elementHost);
		}
		
		host.set("FormBorderStyle", new NEnum("FormBorderStyle", "None"));
		
		// When the .NET form is activated, the enclosing JInternalFrame is selected so Swing
		// selection follows. A veto from the frame is printed and otherwise ignored.
		host.addEventListener("Activated", new INEventListener() {
			@Override
			public void eventOccurred(Object[] arg0) {
				if (getAncestor() == null || !getAncestor().isVisible()) {
					return;
				}
				try {
					if (getAncestor() instanceof JInternalFrame) {
						JInternalFrame jfr = ((JInternalFrame) getAncestor());
						if (!jfr.isSelected()) {
							jfr.setSelected(true);
						}
					}
				} catch (PropertyVetoException e) {
					e.printStackTrace();
				}
			}
		});
		
		addHierarchyListener(new HierarchyListener() {

			@Override
			public void hierarchyChanged(HierarchyEvent arg0) {
				
				if (getAncestor() == null) {
					return;
				} 
				Frame mainFrame = null;
				if (getAncestor() instanceof Frame) {
					mainFrame = (Frame) parentFrame;
				} else {
					mainFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, getAncestor());
				}
				
				// Embedding waits until the panel, its ancestor and the top-level frame are all
				// visible, and runs only while neither embedded nor disposing.
				if (!embedded && !disposing && getAncestor().isVisible() && isVisible() && mainFrame != null && mainFrame.isVisible()) {
					embed();
				} 
				// Each registration method checks its own flag, so listeners are added once even
				// though this runs on every hierarchy change.
				registerMainFrameEvents();
				registerInternalFrameEvents();

			}
		});
		
	}

	private void registerInternalFrameEvents() {
		if (internalFrameEventsRegistered) {
			return;
		} else {
			// The flag is set before the ancestor type is checked, so this body runs once even
			// when the ancestor is no internal frame. The resize listener below goes on whatever
			// ancestor was found.
			internalFrameEventsRegistered = true;
		}
		if (getAncestor() instanceof JInternalFrame) {
			final JInternalFrame jfr = (JInternalFrame) getAncestor();
			jfr.addInternalFrameListener(new InternalFrameListener() {

				@Override
				public void internalFrameActivated(InternalFrameEvent arg0) {}

				@Override
				public void internalFrameClosed(InternalFrameEvent arg0) {}

				@Override
				public void internalFrameClosing(InternalFrameEvent arg0) {
					try {
							// disposing is raised before Close so resize and deiconify leave the
							// closing form alone.
							disposing = true;
							host.invoke("Close");
					} catch (MelritiaException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void internalFrameDeactivated(InternalFrameEvent arg0) {
						try {
							// Briefly shows and hides the invisible shared form each time the
							// internal frame is deactivated.
							dummyForm.invoke("Show");
							dummyForm.invoke("Hide");
						} catch (MelritiaException e) {
							e.printStackTrace();
						}
				}

				@Override
				public void internalFrameDeiconified(InternalFrameEvent arg0) {
						if (!disposing) {
							// Restoring from an icon embeds again and resizes to the panel's
							// current size.
							embed();
							resize();
						}
				}

				@Override
				public void internalFrameIconified(InternalFrameEvent arg0) {}

				@Override
				public void internalFrameOpened(InternalFrameEvent arg0) {}

			});
		}

		getAncestor().addComponentListener(new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent e) {}
			
			@Override
			public void componentResized(ComponentEvent e) {resize();}

			@Override
			public void componentMoved(ComponentEvent e) {}

			@Override
			public void componentHidden(ComponentEvent e) {}

		});
	}

	private void registerMainFrameEvents() {
		if (mainFrameEventsRegistered) {
			return;
		}
		// With JavaFX the extension registers window events. Otherwise the closing listener goes
		// on the enclosing Frame; if none is found the flag stays false, so the next hierarchy
		// change retries.
		if (fxExt != null) {
			fxExt.RegisterFxWindowEvents(this);
			mainFrameEventsRegistered = true;
		} else {
			Frame mainFrame;
			if (getAncestor() instanceof Frame) {
				mainFrame = (Frame) getAncestor();
			} else {
				mainFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, getAncestor());
			}
			if (mainFrame != null) {
				mainFrame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						Close();
					}

					@Override
					public void windowIconified(WindowEvent e) {}
					
					@Override
					public void windowDeiconified(WindowEvent e) {}
					
					@Override
					public void windowStateChanged(WindowEvent e) {}

				});
				mainFrameEventsRegistered = true;
			}
		}
	}
	
	private void embed() {
		
		// JavaFX is probed on every call, but an extension is kept only when RetrieveScene
		// succeeds, and once set fxExt is never cleared.
		boolean isJavaFxEnv = IsJavaFxEnv(this.getClass().getClassLoader());
		if (isJavaFxEnv) {
			NControlContainerFxExt nccfe = new NControlContainerFxExt();
			if (nccfe.RetrieveScene()) {
				fxExt = nccfe;
			}
		}
		if (fxExt != null) {
			fxExt.ScheduleEmbedInvoke(this);
		} else {
			Long canvaHwnd = getHandle(this);
			// -1 means the native handle could not be read; embedded then stays false so a later
			// hierarchy change tries again.
			if (canvaHwnd != -1) {
				try {
					embedded = (boolean)embedControlHelper.invoke("EmbedControl", canvaHwnd, host);
					// The host is shifted left by the panel's screen x: a panel at x 150 gives
					// Left -150 and Top 0.
					int left = -getLocationOnScreen().x;
					host.set("Left", left);
					host.set("Top", 0);
				} catch (MelritiaException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	protected void Close() {
		try {
			// closing is set first, so every container and the pump stop even when this host was
			// already closed by its internal frame.
			NControlContainer.SetClosing();
			if (!disposing) {
				host.invoke("Close");
			}
		} catch (MelritiaException e1) {
			e1.printStackTrace();
		}
	}
	
	protected void invokeFxEmbed() {
		Long canvaHwnd = fxExt.getWindowHandle();
		if (canvaHwnd != -1) {
			try {
				embedded = (boolean) embedControlHelper.invoke("EmbedControl", canvaHwnd, host);
				int left = -getLocationOnScreen().x;
				// Half the window width is also subtracted: with x 150 and width 801.0, 400.5 is
				// cast to 400, so Left is -550.
				host.set("Left", left - (int) (fxExt.getWindowWidth() / 2.0));
				host.set("Top", 0);
			} catch (MelritiaException e1) {
				e1.printStackTrace();
			}
		}
		if (fxExt != null) {
			// The flag is cleared so events are registered again against the current JavaFX
			// window.
			mainFrameEventsRegistered = false;
			registerMainFrameEvents();
		}
	}

	int fxPositionCorrections = 0;
	private void resize() {
		try {
			// Nothing is resized after any close, while disposing, or when no visible ancestor
			// exists.
			if (closing) {
				return;
			}
			if (disposing) {
				return;
			}
			if (getAncestor() == null) {
				return;
			}
			if (!getAncestor().isVisible()) {
				return;
			}
			// The cached ancestor kind is used when known, and -1 falls back to an instanceof
			// test. An iconified internal frame is left unsized.
			if (isJInternalFrame == 1 || (isJInternalFrame == -1 && getAncestor() instanceof JInternalFrame)) {
				JInternalFrame jfr = ((JInternalFrame) getAncestor());
				if (jfr.isIcon()) {
					return;
				}
				host.set("Width", getWidth());
				host.set("Height", getHeight());
			} else {
				host.set("Width", getWidth());
				host.set("Height", getHeight());
				// The position is corrected only with JavaFX, and at most 20 times per instance,
				// counted by fxPositionCorrections.
				if (fxPositionCorrections < 20 && fxExt != null) {
					int left = -getLocationOnScreen().x;
					host.set("Left", left);
					fxPositionCorrections++;
					host.set("Top", 0);
				}
			}
		} catch (MelritiaException e1) {
			e1.printStackTrace();
		}
	}
	
	public NObject getUserControl() {
		return userControl;
	}

	/**
	 * Tries the nearest JInternalFrame, then JFrame, then any Frame, and keeps the first one
	 * found.
	 */
	private Component getAncestor() {
		if (parentFrame == null) {
			parentFrame = SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);
			isJInternalFrame = 1;
		}
		if (parentFrame == null) {
			parentFrame = SwingUtilities.getAncestorOfClass(JFrame.class, this);
			isJInternalFrame = 0;
		}
		if (parentFrame == null) {
			parentFrame = SwingUtilities.getAncestorOfClass(Frame.class, this);
			isJInternalFrame = 0;
		}
		return parentFrame;
	}
	
	private static void SetClosing() {closing = true;}
	
	/**
	 * Get native window handle, or -1 if it cannot be retrieved.
	 */
	private static long getHandle(Component c) {
		try {
			// Reads the private hwnd field of the Windows AWT peer by reflection. Any exception,
			// such as another platform's peer or no peer yet, gives -1.
			Class<?> cl = Class.forName("sun.awt.windows.WComponentPeer");
			Field f = cl.getDeclaredField("hwnd");
			f.setAccessible(true);
			return f.getLong(c.getPeer());
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("Parent window native handle cannot be retrieved.");
			return -1;
		}
	}

	/**
	 * Allow windows forms messages to be processed. The pump goes on after a failed call, and ends
	 * on close or when Melritia is disposed.
	 */
	private static void PumpWinFormsEvents() {
		// Each run queues the next one, so DoEvents runs once per pass through the AWT event
		// queue. The finally block keeps the chain going after a failed call.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					if (!closing && Melritia.isActivated()) {
						Melritia.getType("System.Windows.Forms.Application").invoke("DoEvents");
					}
				} catch (MelritiaException e) {
					e.printStackTrace();
				} finally {
					if (!closing && Melritia.isActivated()) {
						NControlContainer.PumpWinFormsEvents();
					}
				}
			}
		});
	}

	/**
	 * Check whether JavaFX is available.
	 */
	private static boolean IsJavaFxEnv(ClassLoader classLoader) {
        // True only when the given loader can load JFXPanel.
        boolean isJavaFxAvailable = false;
        try {
            classLoader.loadClass("javafx.embed.swing.JFXPanel");
            isJavaFxAvailable = true;
        } catch (final ClassNotFoundException e) {
        }
        return isJavaFxAvailable;
    }
}
