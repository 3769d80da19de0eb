package hob.jws;

import hob.cuc.JSGroupBox;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.ResourceBundle;

/*
=============================================================================
Comments to jwsconfdialog
=============================================================================
Reason and target of implementation
- GUI Functionality for Java Web Start configuration
*/
public class jwsconfdialog extends  Dialog implements ActionListener{
	//================================================================ static methods

	//============================================================= instance data	
	//-- create labels:
  Label lbcwebserver,lbcdescription,lbcdescription2;
  //-- create group box:
  JSGroupBox agbset;
  //-- create Textfields for webserver configuration
  TextField tfcwebserver;	
  //-- create button "OK":
  java.awt.Button btncok;
	//-- resourcebundle:
  java.util.Locale lclocale;
  /**
   * Chosen from the default locale's language; the country is always replaced.
   */
  ResourceBundle rbcresource;

  //=========================================================== instance methods
	/**Konstruktor
	*/
  public jwsconfdialog(Frame fmparent)
	{
	super(fmparent);
	setBackground(Color.lightGray);

	//-----------------------------------------------------------------
	//-- resourcebundle:
	String szmylanguage;
	lclocale = Locale.getDefault();
	szmylanguage=lclocale.getLanguage();
	System.out.println(szmylanguage);
	// Languagecheck: german
	if (szmylanguage.equalsIgnoreCase("de"))
		{
		lclocale  = new java.util.Locale("de","DE");
		rbcresource = java.util.ResourceBundle.getBundle("resjwsconf",lclocale);
		}
	else
  	{
		// Languagecheck: french
  	if (szmylanguage.equalsIgnoreCase("fr"))
  		{
  		lclocale  = new java.util.Locale("fr","FR");
  		rbcresource = java.util.ResourceBundle.getBundle("resjwsconf",lclocale);
  		}
  	else
    		{
   		// Languagecheck: english
   		if (szmylanguage.equalsIgnoreCase("en"))
    			{
   			lclocale  = new java.util.Locale("en","UK");
   			rbcresource = java.util.ResourceBundle.getBundle("resjwsconf",lclocale);
   			}
		else
    			{
				// Languagecheck: chinese
   				if (szmylanguage.equalsIgnoreCase("zh"))
    					{
   					lclocale  = new java.util.Locale("zh","CN");
   					rbcresource = java.util.ResourceBundle.getBundle("resjwsconf",lclocale);
					}
				else
					{
					// other Language -> default: english
  					lclocale  = new java.util.Locale("en","UK");
   					rbcresource = java.util.ResourceBundle.getBundle("resjwsconf",lclocale);
					}//else
			}//else
  		}//else
  	}//else
  //-----------------------------------------------------------------
  setTitle(rbcresource.getString("JWSCDLGTITLE"));
  // Positions and sizes are set in addNotify.
  setLayout(null);

  //---- create the group box -----------------------------------------------------------	
  agbset = new JSGroupBox(rbcresource.getString("WEBSERVERURL"));
  // Components added to agbset end up in its inner panel, so their bounds are relative to that
  // panel.
  add(agbset);
  lbcdescription = new Label(rbcresource.getString("DESCRIPTION"));
  agbset.add(lbcdescription);
  lbcdescription2 = new Label(rbcresource.getString("DESCRIPTION2"));
  agbset.add(lbcdescription2);
  lbcwebserver = new Label(rbcresource.getString("WEBSERVERLABEL"));
  agbset.add(lbcwebserver);
  tfcwebserver = new TextField(20);
  tfcwebserver.setText("http://");
  // Enter in the field also reaches actionPerformed. Only the command "OK" writes the files.
  tfcwebserver.addActionListener(this);
  agbset.add(tfcwebserver);
  btncok = new Button(rbcresource.getString("BTNOK"));
  btncok.addActionListener(this);
  // A fixed command keeps the check independent of the translated button label.
  btncok.setActionCommand("OK");
  add(btncok);
  setResizable(false);
  }//constructor
//---------------------------------------------------------------------------------------------------------------
/** Make the combination of setLayout(null) and setBounds()
 *  replace LayoutManager.
 **/  
public void addNotify(){
	Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

	int     myfirstlabel,
	myheightlabel,
	myhspace,
	myvspace,
	mytfspace,
	mywidthlb,
	mylpos,
	mytpos;
	//-- Afstand des ersten Labels zum agbset:
	myfirstlabel=20;
	mytpos=50;
	mylpos=15;
	//-- Breite der Label:
	mywidthlb=100;
	//-- Höhe der Labels:
	myheightlabel=20;
	//-- Horizontaler Abstand allgemein:
	myhspace=5;
	//-- Vertikaler Abstand allgemein:
	myvspace=5;
	//-- Abstand zwischen Label und Textfeld:
	mytfspace=10;
	
/** the dimensions of the dialog:
	w:the width
	h:the height 
*/
int w=400,h=275;
/** the location of the dialog:
	at one third of the screen width and height.*/
int x=d.width/3, y=d.height/3;

  // super.addNotify creates the peers before any bounds are set.
  super.addNotify();
  // The group box is placed at (15,50) with size 370x165.
  agbset.setBounds(mylpos,mytpos,w-2*mylpos,h-mytpos-60);
  lbcdescription.setBounds(mylpos,myfirstlabel,w-2*myhspace,myheightlabel);
  myfirstlabel+=myheightlabel+myhspace;
  lbcdescription2.setBounds(mylpos,myfirstlabel,w-2*myhspace,myheightlabel);
  // The rows lie at y 20, 45 and 90. The web server row leaves one label height free above it.
  myfirstlabel+=2*myheightlabel+myvspace;
  lbcwebserver.setBounds(  mylpos,			       	 											myfirstlabel, mywidthlb, myheightlabel );
  // x is 100 + 20 = 120. The width is 370 - 140 = 230, read back from the group box just placed.
  tfcwebserver.setBounds(  lbcwebserver.getSize().width+(2*mytfspace),myfirstlabel,agbset.getSize().width-(mywidthlb+(4*mytfspace)), myheightlabel );
  myfirstlabel+=myheightlabel+myvspace;  
  //-- create button "OK":
  btncok.setBounds(w-mylpos*2+mylpos-100,h-(20+2*myhspace),100,20);  
  // Top-left at one third of the screen: on 1920x1080 that is (640,360).
  setBounds(x,y,w,h);
  }//method
	//-----------------------------------------------------------------------------
  /**
   * Schreibt die Konfigurationsdateien und beendet das Programm
   * @param alActionEvent   die den Methodenaufruf ausgelöste Aktion
  */
 public void actionPerformed(ActionEvent alActionEvent)
    { 
    if( alActionEvent.getActionCommand() == "OK") 
    	{
        // The files are written before exiting. A failed write is only printed, and the program
        // still exits.
        writeconfigfile();
        System.exit(0);
      }//if
    }//actionPerformed
	//-----------------------------------------------------------------------------
  /**
   * Sets the webserver in the dialog
   * @param s	the webserver to set.
  */
 public void setwebserver(String s){
        tfcwebserver.setText(s);
      }//setwebserver
	//-----------------------------------------------------------------------------
  /**
   * Escapes characters with special meaning in XML attribute values
   * @param s	the text to escape.
  */
 private static String xmlescape(String s){
	// Escapes the five XML special characters so the text fits inside a quoted attribute: "a&b"
	// becomes "a&amp;b".
	StringBuffer sb=new StringBuffer();
	for (int ix=0; ix<s.length(); ix++) {
		char c=s.charAt(ix);
		switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
		  }//switch
	  }//for
	return sb.toString();
      }//xmlescape
	//------------------------------------------------------------------------------------
 	/** Writes the JNLP files for the webserver entered in the dialog
     */
public void writeconfigfile(){
	// Escaped once and used in both codebase and baseurl of both files.
	String szwebserver=xmlescape(tfcwebserver.getText());
	try {
		// Relative path, so the file lands in the working directory. FileWriter replaces an
		// existing file.
		PrintWriter pw = new PrintWriter(new FileWriter(new File("JWTSC.jnlp")));
		pw.println("<jnlp");
		pw.println("  spec=\"1.0+\"");
		pw.println("  codebase=\""+szwebserver+"\"");
		pw.println("  href=\"JWTSC.jnlp\">");
		pw.println("  <information>");
		pw.println("    <title>HOBLink JWT Session Center</title>");
		pw.println("    <vendor>Example Vendor Ltd</vendor>");
		pw.println("    <homepage href=\"http://www.vendor.example\"/>");
		pw.println("    <description>HOBLink JWT Session Center</description>");
		pw.println("    <description kind=\"short\">Client for Windows Terminalservices</description>");
		pw.println("    <icon href=\"shellb.jpg\"/>");
		pw.println("    <icon kind=\"splash\" href=\"shells.jpg\"/>");
		pw.println("    <offline-allowed/>");
		pw.println("  </information>");
		pw.println("  <security>");
		pw.println("    <all-permissions/>");
		pw.println("  </security>");
		pw.println("  <resources>");
		pw.println("    <j2se version=\"1.2+\"/>");
		pw.println("    <jar href=\"lib/jwtjws.jar\"/>");
		pw.println("    <property name=\"baseurl\" value=\""+szwebserver+"\"/>");
		pw.println("  </resources>");
		pw.println("  <application-desc main-class=\"hob.hltc.jwtshell\">");
		pw.println("    <argument>INIDIR=%user.home%</argument>");
		pw.println("  </application-desc>");
		pw.println("</jnlp>");
		pw.close();
	 }//try
  catch (IOException e) {
		// Only opening can throw here, since PrintWriter records write errors without throwing.
		// The second file is still attempted.
		System.out.println("Couldn't open file JWTSC.jnlp");
	 }//catch	
	 
  try {
		// Same content except href, title and main class.
		PrintWriter pw = new PrintWriter(new FileWriter(new File("JWT.jnlp")));
		pw.println("<jnlp");
		pw.println("  spec=\"1.0+\"");
		pw.println("  codebase=\""+szwebserver+"\"");
		pw.println("  href=\"JWT.jnlp\">");
		pw.println("  <information>");
		pw.println("    <title>HOBLink JWT</title>");
		pw.println("    <vendor>Example Vendor Ltd</vendor>");
		pw.println("    <homepage href=\"http://www.vendor.example\"/>");
		pw.println("    <description>HOBLink JWT</description>");
		pw.println("    <description kind=\"short\">Client for Windows Terminalservices</description>");
		pw.println("    <icon href=\"shellb.jpg\"/>");
		pw.println("    <icon kind=\"splash\" href=\"shells.jpg\"/>");
		pw.println("    <offline-allowed/>");
		pw.println("  </information>");
		pw.println("  <security>");
		pw.println("    <all-permissions/>");
		pw.println("  </security>");
		pw.println("  <resources>");
		pw.println("    <j2se version=\"1.2+\"/>");
		pw.println("    <jar href=\"lib/jwtjws.jar\"/>");
		pw.println("    <property name=\"baseurl\" value=\""+szwebserver+"\"/>");
		pw.println("  </resources>");
		pw.println("  <application-desc main-class=\"hob.hltc.JDHLTC01\">");
		pw.println("    <argument>INIDIR=%user.home%</argument>");
		pw.println("  </application-desc>");
		pw.println("</jnlp>");
		pw.close();
	 }//try
  catch (IOException e) {
		System.out.println("Couldn't open file JWT.jnlp");
	 }//catch	

  }//writeconfigfile
	//-----------------------------------------------------------------------------
  }//class
