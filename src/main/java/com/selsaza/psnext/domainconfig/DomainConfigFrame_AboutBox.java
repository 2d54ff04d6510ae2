package com.selsaza.psnext.domainconfig;

import com.selsaza.psnext.framework.PSNextVersions;
import com.selsaza.psnext.images.ImageUtil;
import com.selsaza.psnext.util.ErrorProcessing;
import com.selsaza.psnext.util.ExtException;
import com.selsaza.psnext.util.ExtGridBagLayout;
import com.selsaza.psnext.util.ExtJButton;
import com.selsaza.psnext.util.ExtJDialog;
import com.selsaza.psnext.util.ExtJFileChooser;
import com.selsaza.psnext.util.ExtJLabel;
import com.selsaza.psnext.util.ExtJTabbedPane;
import com.selsaza.psnext.util.ExtResourceBundle;
import com.selsaza.psnext.util.MessageDialog;
import com.selsaza.psnext.util.Util;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class DomainConfigFrame_AboutBox extends ExtJDialog 
{

	public static final long serialVersionUID = -8285892643402470406L;
	/**
	 * Loaded once per class; every label, tab title, button text and column heading reads its keys
	 * from this bundle.
	 */
	public static ResourceBundle resources = ExtResourceBundle.forBaseName("domainconfig.DomainConfigFrame_AboutBox" );



	public JPanel mainPanel = new JPanel();
	public JPanel panel1 = new JPanel();
	public JPanel panel2 = new JPanel();
	public JPanel insetsPanel2 = new JPanel();
	public JLabel imageLabel = new JLabel();

	public ExtJLabel label1 = new ExtJLabel();
	public ExtJLabel label2 = new ExtJLabel();

	public JLabel label4 = new JLabel();
	public ExtJLabel label5 = new ExtJLabel();
	public JLabel label6 = new JLabel();

	public ExtJLabel label9 = new ExtJLabel();
	public JLabel labelConfigPath = new JLabel();


	public JLabel labelBlankLine = new JLabel();
	public ExtJLabel label10 = new ExtJLabel();
	public ExtJLabel label12 = new ExtJLabel();
	public ExtJLabel label13 = new ExtJLabel();
	
	

	public String title = null;
	/**
	 * Shown as the config path on the About tab and written as the "Config file" line of the saved
	 * dump.
	 */
	public String initialHost = "";

	/*column headings of the key value table*/
	public final String[] columnNames = {resources.getString("Property_Name"),
	resources.getString("Value") };


	/**
	 * Created in the constructor before layout, because jbInit installs it as the table model and
	 * initColumnSizes measures its cells.
	 */
	public EnvTableModel envModel = null;

	private ExtJTabbedPane tabbedPane = new ExtJTabbedPane();
	private JPanel aboutPanel = new JPanel();
	public BorderLayout borderLayout1 = new BorderLayout();
	public JPanel bottomPanel = new JPanel(); //Panel where the buttons "OK" and "Save to file" are placed
	public ExtJButton okButton = new ExtJButton();
	public ExtJButton saveButton = new ExtJButton();
	public JLabel spareLabel = new JLabel();
	public JPanel miscPanel = new JPanel();
	public ExtGridBagLayout gridBagLayout1 = new ExtGridBagLayout();
	public ExtGridBagLayout gridBagLayout2 = new ExtGridBagLayout();
	private JPanel javaEnvPanel = new JPanel();
	private GridLayout javaEnvLayout = new GridLayout();
	

	private Border border3;
	
	public JScrollPane javaEnvTableScrollPane = new JScrollPane();
	public JTable javaEnvTable = new JTable();
	
	
	public JPanel buttonsPanel = new JPanel();
	public FlowLayout flowLayout1 = new FlowLayout();
	public ExtGridBagLayout gridBagLayout3 = new ExtGridBagLayout();
	public GridLayout gridLayout1 = new GridLayout();
	public ExtGridBagLayout gridBagLayout4 = new ExtGridBagLayout();

	//Server Connection Information
	private ConfigureServerProcessor serverProcessor;
	/**
	 * Holds the runtimeServer argument; it appears in bold as the value of the server heading row
	 * in the Environment table.
	 */
	private String serverInfo;

	/**
	 *
	 * Creates a new form
	 *
	 */
	public DomainConfigFrame_AboutBox(Frame parent, String title, String initialHost, String runtimeServer, ConfigureServerProcessor serverProcessor, boolean modal){
		super(parent, title, modal);
		this.title = title;
		this.initialHost = initialHost;
		this.serverProcessor = serverProcessor;
		this.serverInfo = runtimeServer;
		// Must follow the serverProcessor assignment, since the model's constructor reads the
		// processor through getServerProcessor to decide whether to add server rows.
		this.envModel = new EnvTableModel();

		/*
		 * enableEvents needs to be invoked so processWindowEvent receives the window events
		 */
		enableEvents (AWTEvent.WINDOW_EVENT_MASK);

		try{
		// Columns are sized after pack, and the table has auto-resize off, so the preferred widths
		// set here are the widths the columns keep.
		jbInit();
		pack();
		initColumnSizes(javaEnvTable, envModel); //dynamically set the column size
		// The cast assumes the look and feel's header renderer is a JLabel; a ClassCastException
		// would be caught below and reported like any other setup failure.
		JLabel renderer = (JLabel)javaEnvTable.getTableHeader().getDefaultRenderer();
		renderer.setHorizontalAlignment(SwingConstants.LEADING); //params = LEFT, CENTER, RIGHT, LEADING, TRAILING
		
		}
		catch (Throwable e){
			// Any setup failure is reported here rather than thrown, so the constructor still
			// returns a dialog that may be only partly built.
			ErrorProcessing.report(ExtException.wrap(e, "There was a problem bringing up the AboutBox."));
		}
	}

	public DomainConfigFrame_AboutBox() {
		// With a null server processor the Environment tab holds only the client heading and the
		// local system properties.
		this(null, "", "", "", null, false);
	}

	//Component initialization

	private void jbInit() throws Exception{
		// Any failure is wrapped in an ExtException, which the constructor catches and reports.
		try{

	  	    ImageIcon image1 = ImageUtil.loadIcon("statussplash.png");

	  	    imageLabel.setIcon(image1);
			this.setTitle(title);
			getContentPane().setLayout(gridBagLayout3);

			//Disable resizing this window
			setResizable(false);

			//About tab
			aboutPanel.setLayout(borderLayout1);

			panel1.setLayout(flowLayout1);

			//top area of about panel
			label1.setBundleText(resources, "Product");
			label2.setBundleText(resources, "Product_Name");
			label5.setBundleText(resources, "Version");
			// Shows the version name and the buildNumber property joined by " / ".
			label6.setText(PSNextVersions.currentVersion.getName() + " / " + Util.getProperty("buildNumber"));

			label9.setBundleText(resources, "Config_path");
			labelConfigPath.setText(initialHost);
			labelBlankLine.setText(" ");
			label10.setBundleText(resources, "Selsaza_Corporation");

			label12.setBundleText(resources, "Copyright");
			label13.setBundleText(resources, "All_Rights_Reserved");

			//Insetsed panel for program information
			insetsPanel2.setLayout(gridBagLayout2);
			insetsPanel2.setBorder(BorderFactory.createEmptyBorder(0, 60, 10, 10));
			//Panel for program icon
			panel2.setLayout(flowLayout1);
			panel2.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

			// These gaps apply to bottomPanel, which uses gridLayout1; with GridLayout's default
			// of one row, the OK and Save buttons sit side by side, 12 pixels apart.
			gridLayout1.setHgap(12);
			gridLayout1.setVgap(6);
			panel2.add(imageLabel, null);


			//Place components on program info panel
			insetsPanel2.add(label1, new GridBagConstraints(0, 0, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
			// Column 0 holds captions with weightx 0 and column 1 holds values with weightx 1, so
			// any extra width goes to the value column.
			insetsPanel2.add(label2, new GridBagConstraints(1, 0, 1, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
			insetsPanel2.add(label5, new GridBagConstraints(0, 1, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,  new Insets(6, 20, 0, 0), 0, 0));
			insetsPanel2.add(label6, new GridBagConstraints(1, 1, 1, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 10, 0, 0), 0, 0));

			insetsPanel2.add(label9, new GridBagConstraints(0, 2, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 20, 0, 0), 0, 0));
			insetsPanel2.add(labelConfigPath, new GridBagConstraints(1, 2, 1, 1, 1, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 10, 0, 0), 0, 0));

			insetsPanel2.add(label12, new GridBagConstraints(0, 3, 2, 1, 1, 0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(12, 0, 0, 0), 0, 0));
			insetsPanel2.add(label13, new GridBagConstraints(0, 4, 2, 1, 1, 0,
			GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 0, 0, 0), 0, 0));

			aboutPanel.add(panel2, BorderLayout.NORTH);
			aboutPanel.add(insetsPanel2, BorderLayout.CENTER);
			//Main panel holding the tabs
			mainPanel.setLayout(gridBagLayout4);
			
			javaEnvPanel.setLayout(javaEnvLayout);
			javaEnvTableScrollPane.setViewportBorder(BorderFactory.createEtchedBorder());
			javaEnvTableScrollPane.setBorder(border3);
			// Turning auto-resize off keeps the computed widths and lets the scroll pane scroll
			// sideways for long property values.
			javaEnvTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);


			//Add tabs in order
			tabbedPane.addTabFromBundle(aboutPanel, resources, "About" );
			// Tabs appear in the order added, so About is the first tab shown.
			tabbedPane.addTabFromBundle(javaEnvPanel, resources, "Environment" );
			


			javaEnvPanel.add(javaEnvTableScrollPane, null);
			javaEnvTableScrollPane.getViewport().add(javaEnvTable, null);
			javaEnvTable.setModel(envModel);
			
			// The tabbed pane fills mainPanel in both directions through its weights of 1.0 and
			// BOTH fill.
			mainPanel.add(tabbedPane, new GridBagConstraints(0,0,1,1,1.0,1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			/*
			 * Put the buttons for "OK" and "Save to File" in a new panel
			 */
			okButton.setBundleText(resources, "OK");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					onOkClicked(e);
				}
			});
			//Enable ENTER on this Dialogue
			this.getRootPane().setDefaultButton(okButton);


			saveButton.setBundleText(resources, "Save_To_File_");
			saveButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					onSaveClicked(e);
				}
			});
		    bottomPanel.setLayout(gridLayout1);
		  
		    



			bottomPanel.add(okButton, null);
			bottomPanel.add(saveButton, null);

			// Row 0 of the content pane grows with the dialog, while row 1 keeps the button panel
			// at its natural size against the right edge.
			getContentPane().add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			getContentPane().add(bottomPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		}catch(Throwable x){
			throw ExtException.wrap(x, "Exception occurred while initializing the AboutBox components in AboutBox.jbInit().");
		}
	}

	//Overridden so we can exit when window is closed
	public void processWindowEvent(WindowEvent e) {
		// Closing goes through getFieldData, the same path as the OK button, before the superclass
		// handles the event.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			getFieldData();
		}
		super.processWindowEvent(e);
	}

	/**
	 * Shared by the OK button and window closing; it only disposes the dialog and reads no fields.
	 */
	public void getFieldData() {
		//Close the AboutBox
		this.dispose();
	}

	/**
	 * Sizes the table columns to fit their widest cells and returns the widest cell width.
	 */

	private int initColumnSizes(JTable table, AbstractTableModel model) throws ExtException {

		// Tracks the widest cell over all columns and is returned, but the constructor ignores the
		// return value.
		int rcode = 0;
		try{
			TableColumn column = null;
			int wantMax;

			Component comp = null;
			int cellWidth = 0;

			// Loops over columnNames, not the model's column count. wantMax is reset for each
			// column, so each column is sized to its own widest cell.
			for (int i = 0; i < columnNames.length; i++) {
				wantMax = 0;
				for (int j = 0; j < model.getRowCount(); j++) {

					// AbstractTableModel reports Object as every column class, so this normally
					// picks the table's Object renderer.
					TableCellRenderer currentRenderer = table.getDefaultRenderer(model.getColumnClass(i));
					comp = currentRenderer.getTableCellRendererComponent(table, model.getValueAt(j, i), false, false, 0, i);
					cellWidth = comp.getPreferredSize().width;
					wantMax = Math.max(wantMax, cellWidth); //want max cell width
					
					if (wantMax > rcode){rcode=wantMax;}
				}
				column = table.getColumnModel().getColumn(i);
				// Only cell contents are measured, not the header; for example, cells 80 and 120
				// pixels wide give a preferred width of 121, and a model with no rows gives 1.
				column.setPreferredWidth(wantMax + 1);
			}
		}
		catch(Throwable x){
			throw ExtException.wrap(x, "Exception occurred while initializing the AboutBox column sizes in AboutBox.initColumnSizes().");
		}
		return rcode;
	}



	/**
	 * OK button event handler.
	 */
	public void onOkClicked(ActionEvent e) {
		getFieldData();
	}

	/**
	 * Save button event handler.
	 */
	public void onSaveClicked(ActionEvent e) {
		try{
			//Use a file selector to let user select a place on the disk to save the file
			ExtJFileChooser fileChooser = ExtJFileChooser.createConfirming("ERROR");
			int result = fileChooser.showSaveDialog(this);
			// Cancelling or closing the chooser writes nothing.
			if (result == JFileChooser.APPROVE_OPTION) //user specified a directory and filename
			{
				File targetFile = fileChooser.getSelectedFile();
				dumpAboutInfo(targetFile);
			}
		}
		catch(Throwable x){
			// Any failure from the chooser or from dumpAboutInfo is reported to the user here
			// instead of propagating.
			ErrorProcessing.reportWithContext(x, "Exception occurred while preforming the AboutBox save action in AboutBox.saveButton_actionPerformed().");
		}
	}

	//
	// Save the information in the "about" dialog
	//
	public void dumpAboutInfo(File targetFile) throws ExtException{
		try{
			FileWriter wrt = null;
			try
			{
				// SimpleDateFormat with no pattern uses the default locale's short date and time
				// style.
				Date nowTime = new Date(System.currentTimeMillis());
				DateFormat timeFormat = new SimpleDateFormat ();

				// FileWriter replaces any existing content of the file and uses the platform
				// default character encoding.
				wrt = new FileWriter(targetFile);
				wrt.write("About Domain Config information dumped " + timeFormat.format(nowTime) + "\r\n");
				wrt.write("About\r\n");
				wrt.write("-----\r\n");
				wrt.write("Config file - " + this.initialHost + "\r\n");
				wrt.write("Version - " + PSNextVersions.currentVersion.getName() +  "\r\n");
				wrt.write("\r\n");
				wrt.write("\r\n");
				wrt.write("Environment\r\n");
				wrt.write("-----------\r\n");

				// A fresh model re-reads the system and server properties, so the dump can differ
				// from what the open table shows.
				EnvTableModel aModel = new EnvTableModel();
				for (int i = 0; i < aModel.getRowCount(); i++){
					// Only the heading rows end with the HTML closing tag; their value column is
					// not written, so the server info shown in the table is left out of the dump.
					if (((String)aModel.getValueAt(i,0)).endsWith("</html>"))
					{
						String content = ((String)aModel.getValueAt(i,0));
						// Strips the 9-character "<html><b>" prefix and the 11-character
						// "</b></html>" suffix, so "<html><b>X</b></html>" is written as "X".
						content = content.substring(9, content.length()-11);
						wrt.write(content + "\r\n");
					}

					else{
						// Every other row is written as "name - value"; the blank separator row
						// therefore comes out as " - ".
						String content = ((String) aModel.getValueAt(i, 0)) + " - " +
						 (aModel.getValueAt(i, 1) + "\r\n");
						wrt.write(content);
					}
				}

				wrt.write("\r\n");
				wrt.flush();
				// The finally block closes the writer again; closing an already closed writer has
				// no further effect.
				wrt.close();
			}
			catch(IOException x)
			{
				// An IOException is shown to the user and not rethrown, so callers don't learn the
				// save failed. The writer is closed in the finally block if a write fails.
				MessageDialog.showMessage(x.getMessage());
			}
			finally
			{
				if (wrt != null) {
					try {
						wrt.close();
					} catch (IOException ignored) {
					}
				}
			}
			}
			catch(Throwable x){
				// Failures other than IOException are wrapped and rethrown, and onSaveClicked
				// reports them.
				throw ExtException.wrap(x, "Exception occurred while dumping the AboutBox data in AboutBox.dumpAboutInfo().");
			}
	}


	//-----------------------------------------------------------------

	//Accessors for the server processor and the server info
	public static ConfigureServerProcessor getServerProcessor(DomainConfigFrame_AboutBox frame)
	{
		// Static but take the dialog instance; the inner table model calls them with its enclosing
		// dialog.
		return frame.serverProcessor;
	}
	public static String getServerInfo(DomainConfigFrame_AboutBox frame)
	{
		return frame.serverInfo;
	}

	//----------------------------------------------------------------------------

	class EnvTableModel extends AbstractTableModel {
		public static final long serialVersionUID = 7392186166711035653L;
		/**
		 * A snapshot reference taken when the model is built; rows are copied from it in the
		 * constructor.
		 */
		public Properties systemProperties = System.getProperties();
		/**
		 * Holds NameValuePairs entries in display order: client section first, then the optional
		 * server section.
		 */
		public ArrayList rows = new ArrayList();

		//Class for the table rows so that it can be sorted
		class NameValuePairs implements Comparable {
			public String name;
			public String value;
			public NameValuePairs(String name, String value){
				this.name = name;
				this.value = value;
			}

			public int compareTo(Object o){
				// Compares names only and case-sensitively, so uppercase names sort before
				// lowercase ones.
				return name.compareTo(((NameValuePairs)o).name);
			}
		}

		public EnvTableModel() {
		String tempString;
			try
			{


				Enumeration e = systemProperties.propertyNames();

				//put local JVM info in
				rows.add(new NameValuePairs("<html><b>" + resources.getString("Client_Environment_") + "</b></html>", ""));
				while (e.hasMoreElements()) 
				{
					tempString = (String)e.nextElement();
					rows.add(new NameValuePairs(tempString, systemProperties.getProperty(tempString)));
				}
				Collections.sort(rows);

				
				
				// The separator and server heading are appended after the client sort, so they
				// always follow the client rows.
				if(getServerProcessor(DomainConfigFrame_AboutBox.this) != null){ 
					rows.add(new NameValuePairs("", ""));
					rows.add(new NameValuePairs("<html><b>" + resources.getString("Server_Environment_") + "</b></html>", "<html><b>" + getServerInfo(DomainConfigFrame_AboutBox.this) + "</b></html>"));
					/*put JVM info in*/
					
					if (getServerProcessor(DomainConfigFrame_AboutBox.this).getProperties() != null) {
						// The processor's properties are fetched again for each use; this code
						// does not hold on to one instance.
						e = getServerProcessor(DomainConfigFrame_AboutBox.this).getProperties().propertyNames();
						ArrayList tmpRows = new ArrayList();
						while (e.hasMoreElements()) 
						{
							String key = (String)e.nextElement();
							tmpRows.add(new NameValuePairs(key, getServerProcessor(DomainConfigFrame_AboutBox.this).getProperties().getProperty(key)));
						}
						// Server rows are sorted in their own list and appended, so they never
						// interleave with client rows.
						Collections.sort(tmpRows);
						rows.addAll(tmpRows);
					}
				}

			}
			catch(Throwable x){
				// On failure the model keeps whatever rows were added before the error.
				ErrorProcessing.reportWithContext(x, "Exception occurred while constructing the environment table model in EnvTableModel().");
			}
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			// Both the column count and the headings come from columnNames, which gives two
			// columns.
			return columnNames.length;
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Object getValueAt(int row, int col) {
			// Column 0 returns the name; any other column index returns the value.
			if (col == 0) {
				return ((NameValuePairs) rows.get(row)).name;
			} else {
				return ((NameValuePairs) rows.get(row)).value;
			}
		}

	}

	//----------------------------------------------------------------
}
