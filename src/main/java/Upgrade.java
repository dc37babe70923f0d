/*
 * Shows a small borderless, always-on-top window that replaces a program executable in the working
 * directory with a newly downloaded build. It then launches that build and exits. The constructor
 * lays out the window and starts two threads. One thread repaints a spinning arc every 15 ms. The
 * other runs download, backup copy, install copy and launch in order, updating the status label
 * before each step. Any failed step shows a blocking error box and then calls close, which exits
 * the JVM, so the later steps never run.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Arc2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Upgrade extends JDialog {

	/**
	 * Spinner state, in degrees, shared with the animation thread: the gray arc's start angle, its
	 * sweep length, and whether the sweep is currently shrinking.
	 */
	int progressStart = 0;
	int progressEnd = 180;
	boolean progressCycle = true;

	/**
	 * The animation loop repeats while this is true. Otherwise it stops only when close ends the
	 * process.
	 */
	public boolean running = true;

	public int result = 0;

	/**
	 * Cursor position inside the window, recorded on mouse press, used as the anchor for dragging
	 * the undecorated window.
	 */
	private int mouseX = -1;
	private int mouseY = -1;
	private boolean isDragging = false;

	private JLabel label;
	
	public Upgrade() {
		
		System.out.println("Upgrade()");

		// Reference to this window for use in the listeners and threads below.
		final JDialog dialog = this;

		try {
			System.out.println("Start.");
			int width = 602;
			int height = 275;
			Rectangle maxBounds = GraphicsEnvironment
					.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			Dimension windowSize = new Dimension(width, height);
			// Centers the window in the usable screen area: with a 1920-pixel-wide area, x = 960 -
			// 301 = 659.
			dialog.setBounds(new Rectangle(maxBounds.width / 2 - windowSize.width
					/ 2, maxBounds.height / 2 - windowSize.height / 2,
					windowSize.width, windowSize.height));
			dialog.getContentPane().setBackground(Color.WHITE);
			dialog.setPreferredSize(new Dimension(width, height));

			// Must run before the window is first displayed by pack or setVisible, since
			// decorations cannot change on a displayable window.
			dialog.setUndecorated(true);

			JButton upgradeButton, quitButton;
			int buttonx = 150;
			int buttony = 210;

			// With a null layout, every component is placed only by its explicit setBounds
			// rectangle.
			dialog.setLayout(null);
			dialog.getContentPane().setBackground(Color.WHITE);

			dialog.setAlwaysOnTop(true);
			
			buttonx = buttonx + 145;
			upgradeButton = new JButton("Upgrade");
			upgradeButton.setBounds(buttonx, buttony, 120, 40);
			upgradeButton.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					
					// The result of download is ignored here, because close exits the process
					// right after.
					download();
					
		    		close();
				}
			});

			buttonx = buttonx + 145;

			quitButton = new JButton("Quit");
			quitButton.setBounds(buttonx, buttony, 120, 40);
			dialog.add(quitButton);

			quitButton.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					synchronized (dialog) {
						close();
					}
				}
			});

			JLabel welcome = new JLabel("Arma Design Studio Upgrade");
			Font currentFont = welcome.getFont();
			welcome.setFont(new Font(currentFont.getName(), Font.PLAIN, 20));
			welcome.setBounds(200, 57, 400, 30);
			dialog.add(welcome);

			label = new JLabel("Update in progress.");
			label.setBounds(200, 102, 400, 30);
			dialog.add(label);

			dialog.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent me) {
					return;
				}

				public void mousePressed(MouseEvent me) {
					mouseX = me.getX();
					mouseY = me.getY();
					isDragging = true;
				}

				public void mouseReleased(MouseEvent me) {
					isDragging = false;
				}
			});

			dialog.addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent me) {
					if (isDragging) {
						// Event coordinates are relative to the window. Shifting the window by the
						// offset from the press point keeps that point under the cursor as the
						// mouse moves.
						int difx = me.getX() - mouseX;
						int dify = me.getY() - mouseY;
						if ((!(difx == 0)) || (!(dify == 0))) {
							dialog.setLocation(
									(difx + dialog.getLocation().x),
									(dify + dialog.getLocation().y));
						}
					}
				}
			});

			((JPanel) getContentPane()).setBorder(BorderFactory
					.createLineBorder(Color.GRAY));

			// Display
			dialog.pack();
			dialog.setVisible(true);

			System.out.println("Done.");

		} catch (Exception k) {
			k.printStackTrace();
		}

		new Thread() {

			public void run() {

				while (running) {

					// Draws straight onto the window from this thread rather than through paint.
					// getGraphics is null until the window is displayable, so drawing is skipped
					// until then.
					Graphics2D g = (Graphics2D) (dialog.getGraphics());
					if (g == null) {
						continue;
					}

					int x = 35;
					int y = 35;
					int diameter = 120;
					// circle
					g.setColor(Color.WHITE);
					g.setColor(Color.LIGHT_GRAY);
					g.setStroke(new BasicStroke(1f));
					g.drawOval(x, y, diameter, diameter);
					// pacman
					g.setColor(Color.WHITE);
					g.setStroke(new BasicStroke(5f));
					// A white arc covers the part of the circle outside the gray arc, erasing
					// where the gray arc was on the previous frame. It starts 2 degrees past the
					// gray arc's end and spans the rest of the circle less 1 degree.
					g.draw(new Arc2D.Double(x + 5, y + 5, diameter - 10, diameter - 10,
							progressStart + progressEnd + 2, 360 - progressEnd - 1,
							Arc2D.OPEN));
					// progress length
					g.setColor(Color.GRAY);
					g.setStroke(new BasicStroke(4f));
					g.draw(new Arc2D.Double(x + 5, y + 5, diameter - 10, diameter - 10,
							progressStart, progressEnd, Arc2D.OPEN));
					g.dispose();

					// The start turns 1 degree per frame while the sweep shrinks and 2 while it
					// grows, wrapping back to 360 when it drops below 0.
					progressStart--;
					if (!progressCycle) {
						progressStart--;
					}
					if (progressStart > 360) {
						progressStart = 0;
					}
					if (progressStart < 0) {
						progressStart = 360;
					}
					// The sweep bounces between the bounds. For example, when it reaches -1 this
					// step sets it to 0 and flips to growing, and the step below makes it 1.
					// Reaching 361 likewise flips it back to shrinking at 359.
					if (progressEnd > 360) {
						progressEnd--;
						progressCycle = !progressCycle;
					} else if (progressEnd < 0) {
						progressEnd++;
						progressCycle = !progressCycle;
					}
					if (progressCycle) {
						progressEnd--;
					} else {
						progressEnd++;
					}
					try {
						Thread.sleep(15);
					} catch (Exception p) {
					}
				}

			}

		}.start();

		new Thread() {

			public void run() {
				
				// Resolve the working directory.
				String folderPath = null;
				try {
					// If this fails, folderPath stays null and the paths below begin with the text
					// "null".
					folderPath = new File(".").getCanonicalPath();
				} catch (IOException e) {
					e.printStackTrace();
				}

				File altDownloadFile = new File(folderPath + File.separator + "ArmaDesignStudio_alt_download.exe");	
				File altFile = new File(folderPath + File.separator + "ArmaDesignStudio_alt.exe");	
				
				// The backup name carries the current date, for example
				// ArmaDesignStudio_alt_2024-01-31.exe. A second backup on the same day overwrites
				// the first.
				String now = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				File altBackFile = new File(folderPath + File.separator + "ArmaDesignStudio_alt_" + now + ".exe");

				System.out.println("ALT download file not found: " + altDownloadFile.getAbsolutePath());
				
				label.setText("Downloading the latest release of ADS.");
		
				if (!download()) {
					displayError("Sorry, we were unable to download the latest version of ADS. Try again shortly.\n");
					dispose();
		    		close();
				}
				
				label.setText("Backing up your current version of ADS.");

				//back up original EXE
				if (!copyFiles(altFile, altBackFile)) {
					displayError("Sorry, we were unable to make a backup of your current version of ADS before starting the update.\n");
					dispose();
					close();
				}
					
				label.setText("Installing the latest release of ADS.");

				//apply new EXE 
				if (!copyFiles(altDownloadFile, altFile)) {
					displayError("Sorry, we were unable to update your version of ADS. Check the website to install the latest release. \n");
					dispose();
					close();
				}

				label.setText("Launchhing updated version of ADS.");

				//launch new EXE 
				if (!launchADS()) {
					displayError("Sorry, we were unable to start the latest version of ADS. Try launching ADS manually. \n");
					dispose();
					close();
				}
				
				dispose();
	    		close();
			}

		}.start();
	
	}

	public void displayError(String m) {
    	
    	// invokeAndWait shows the modal message on the event thread and blocks the calling worker
    	// thread until the user dismisses it. The following dispose and close therefore wait for
    	// the user.
    	try {
    		SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(this, m, "Error",
    				JOptionPane.PLAIN_MESSAGE));

    	 } catch (Exception ex){
    		 ex.printStackTrace();
    	 }

	}
	
	/**
	 * Returns false without copying if the source is missing, and false if the copy throws. An
	 * existing target is replaced. The method synchronizes on this dialog, the same monitor as the
	 * Quit handler.
	 */
	public synchronized boolean copyFiles(File sourceFile, File targetFile) {
		
		boolean result = true;
		
		try {
			
			if (sourceFile.exists()) {
			
				Files.copy(sourceFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	
				System.out.println("File copied: " + targetFile.getAbsolutePath());
	
			} else {
				System.out.println("No current EXE found to back up: " + sourceFile.getAbsolutePath());
				result = false;
			}			
			
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
		
	}

	public boolean launchADS() {
		
		boolean result = true;
		
		// Resolve the working directory.
		String folderPath = null;
		try {
			folderPath = new File(".").getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			
			File altFile = new File(folderPath + File.separator + "ArmaDesignStudio_alt.exe");
			
			if (altFile.exists()) {
				System.out.println("Launching: " + altFile.getAbsolutePath());

				// Starts the executable with the working directory as its directory and shares
				// this process's console streams. It does not wait for the child, so success means
				// only that the process started.
				ProcessBuilder pb = new ProcessBuilder(altFile.getAbsolutePath());
				pb.directory(new File(folderPath));
				pb.inheritIO();
				pb.start();
				
			} else {
				System.out.println("Cannot launch ADS \u00e2\u20ac\u201d file not found: " + altFile.getAbsolutePath());
				result = false;
			}			
			
		} catch (Exception e) {

			e.printStackTrace();
			result = false;
			
		}
		
		return result;

		
	}
	
	/* TEST BENCH */
	public static void main(String[] args) {

		// The constructor returns once both threads are started, so this message prints while the
		// download and the spinner are still running.
		new Upgrade();
				
		System.out.println("Main done.");

	}

	public void close() {
		
		setVisible(false); //hide the dialog
		dispose(); //free the system resources
		// Ends the whole JVM, which also stops the animation and worker threads mid-step.
		System.exit(0); //close the application
		
	}

	public boolean download () {
		
    	boolean success = true;
    	
    	try {

    		String sep = FileSystems.getDefault().getSeparator();

    		String fileName;
    		fileName = new File(".").getCanonicalPath()+sep+"ArmaDesignStudio_alt_download.exe";

    		System.out.println("fileName: "+fileName);
    		// The source URL can be overridden with the system property upgrade.url, for example
    		// -Dupgrade.url=… on the command line.
    		String fileURL = System.getProperty("upgrade.url", "https://updates.example/download/ArmaDesignStudio_alt.exe");

    		byte[]  buffer = new byte[8192];
            InputStream is = new URL(fileURL).openConnection().getInputStream();
            try {
                OutputStream os = new FileOutputStream(fileName);
                try {
                    int count = 0;
                    // Copies the response in 8192-byte chunks until read returns -1 at end of
                    // stream. The nested finally blocks close the file first and then the
                    // connection, even when a read or write throws.
                    while ((count = is.read(buffer)) != -1) {
                        os.write(buffer, 0, count);
                    }
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }

    	} catch (Exception ec) {
    		System.out.println("Error: "+ec);
    		ec.printStackTrace();
    		// Any failure reports false, which may leave a partly written download file on disk.
    		success = false;
    	}
    	return success;
		
	}	

}
