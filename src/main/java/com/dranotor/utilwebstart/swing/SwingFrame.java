/*
 * Shows an undecorated, semi-transparent splash window with a title, an image loaded from a URL, a
 * progress bar and a cancel button, and reports progress through IProgressListener. The
 * constructor builds and displays the window at once, so callers get a visible frame. Progress is
 * cumulative: addPendingWork raises the bar's maximum and addCompletedWork raises its value, so
 * the bar fills as completed work catches up with announced work. Cancel ends the whole JVM with
 * status 0.
 */
package com.dranotor.utilwebstart.swing;

import com.dranotor.utilwebstart.IProgressListener;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwingFrame extends JFrame implements IProgressListener {
	
	private static final long serialVersionUID = 2338334201461566058L;
	private static final Logger logger = LoggerFactory.getLogger(SwingFrame.class);
	/**
	 * Alpha on a 0–255 scale, applied to the frame's default background colour in makeFrame.
	 */
	protected int backgroundAlpha = 200;
	
	protected JProgressBar jProgress;
	protected JLabel title;
	
	public SwingFrame(String appName, String urlSplashImage) {
		//Making layout of the window
		makeFrame(appName, urlSplashImage);
	}
	
	protected void makeFrame(String appName, String urlSplashImage) {
   	 	logger.debug("Making frame");
    	setUndecorated(true);
		setResizable(false);
	    setLayout(new GridBagLayout());
	    
	    title = new JLabel(appName);
	    title.setFont(new Font(title.getFont().getName(), Font.BOLD, 20));

	    JLabel imagen = new JLabel(getUrlImageIcon(urlSplashImage));

	    jProgress = new JProgressBar();
	    jProgress.setIndeterminate(false);
	    // Starts at zero so the total is built purely from addPendingWork calls.
	    jProgress.setMaximum(0);

	    JButton jButton = new JButton("Cancelar");
	    jButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ends the JVM rather than just closing the window, so work on other threads stops
				// too.
				SwingTools.systemExit(0);
			}
		});

	    add(title, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.1,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
	    add(imagen, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.4,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	    // Only the progress bar has horizontal weight, so it takes any extra width; the button
	    // sits alone in column 2, the right edge of the three-column grid.
	    add(jProgress, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.25,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
	    add(jButton, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.25,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 12, 0), 0, 0));

		// JFrame transparency
	    setBackground(new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue(), backgroundAlpha));
		// Sizes the frame to its components, then centres it on screen (null reference) and shows
		// it.
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
    }
	
	/**
	 * Reads the whole resource into memory and builds the image from those bytes; on any
	 * IOException, including a malformed URL, it logs and returns null, leaving the label without
	 * an icon.
	 */
	protected ImageIcon getUrlImageIcon(String urlImage) {
		try (InputStream in = new URL(urlImage).openStream()) {
			return new ImageIcon(Toolkit.getDefaultToolkit().createImage(IOUtils.toByteArray(in)));
		} catch (IOException e) {
			logger.debug(e.getMessage(), e);
			return null;
		}
	}
    
	/**
	 * Notifica que el proceso se ha terminado de forma forzosa
	 */
	@Override
	public void disable() {
		// Hides the frame instead of disabling it; the frame is not disposed.
		setVisible(false);
	}

	/**
	 * The long total is narrowed to int, e.g. maximum 100 plus 50 gives 150.
	 */
	@Override
	public void addPendingWork(long workAmount) {
		jProgress.setMaximum((int) (jProgress.getMaximum() + workAmount));
	}
	/**
	 * Same arithmetic on the current value: value 40 plus 10 gives 50 of maximum 150.
	 */
	@Override
	public void addCompletedWork(long workAmount) {
		jProgress.setValue((int) (jProgress.getValue() + workAmount));
	}
	
	/**
	 * Main Method
	 * 
	 * @param args the command line arguments (unused)
	 */
	public static void main( String[] args ) {
		// A null name and URL give an empty title and no image, since the icon load fails and
		// returns null.
		new SwingFrame(null, null);
	}
}
