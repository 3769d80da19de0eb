/*
 * Shows an AWT dialog where the user picks an installation directory and enters a serial number
 * and product key. The dialog then records that key in a release file through JTrelC. init builds
 * a fixed-position layout, and when it runs as an applet it also reads page parameters; addNotify
 * then fills the fields from the release file that getRelFile finds, and may submit at once. OK
 * checks the typed pair with JTrelC and writes it. The evaluation button instead reuses the serial
 * and key stored for the product id in hobpk.dat under the user's home directory, or builds a
 * tryout key, and then shows its expiry. An optional second release file receives the same key,
 * and in application mode the JVM exits after a completed action.
 */
package hob.tools.jpkey;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public class JProductKeyApplet extends Applet implements ActionListener{

	// Parameter
	public Frame AppletFrame;
	/**
	 * When false, init overwrites paraAppPath, paraProductName, paraFnRel and paraRelease from
	 * applet parameters. When true, the caller must set these fields before init, and the OK and
	 * evaluation handlers call System.exit when they finish.
	 */
	public boolean bApplication = false;
	public String paraAppPath = "";
	public String paraProductName = "";
	/**
	 * Release file name. If its second character is ':', it is used as a complete drive path.
	 * Otherwise it is searched under the installation path, first in lib and then directly in that
	 * directory.
	 */
	public String paraFnRel  = "";
	/**
	 * Optional second release file; an empty value skips the second-component step in both onOK
	 * and onCancel.
	 */
	public String paraFnRel1 = "";
	public String paraRelease = "";
	/**
	 * When true, onOK prints its messages to standard output instead of opening MessageBoxFrame,
	 * and setDialogFields exits if a non-tryout key already exists. addNotify sets it back to
	 * false, so later user actions show dialogs again.
	 */
	public boolean paraSuppressDlg = false;
	public String paraRevision;
	/**
	 * Passed as the second argument to BuildTryoutCDKey when a tryout key is created.
	 */
	public int    paraTryoutComponents;
	/**
	 * When both this and paraPID are non-empty, addNotify copies them into the serial and key
	 * fields.
	 */
	public String paraSerialNo = "";
	public String paraPID = "";	
	public String sTitle = "";

	/**
	 * Index 0 holds the serial and index 1 the key, matching the _Serial and _Key entries in
	 * hobpk.dat; serial "0" marks a tryout key.
	 */
	private String[] sCurrentPK;

	private String sFileSeparator;
	private char   cFileSeparator;
	private String sOsName;					// Operating system

	/**
	 * Replaced whenever a release file is loaded, so after onOK or onCancel it refers to the last
	 * file processed, which is the second one when paraFnRel1 is set.
	 */
	private JTrelC pJTrel;
	private int iProductID;

	// Dialog Felder
	private Label labFree;
	private Label labBezRelease;
	public Label  labRelease;
	private Label labPath;
	private Label labEnterProductKey;
	private Button ok;
	private Button cancel;
	private Button buttTrennlinie;
	private TextField tfInstallationPath;
	private TextField tfSerialno;
	private TextField tfCDKey;
	private Label labStatus;

	// Resource
	private ResourceBundle res;
	private String[] sResource;
	private int MAX_RESOURCE = 20;
	private Properties resProperties;

	// Fonts
	private Font f;


	private FileDialog FDialog;
	private String installationDirectory;

	// Sonstige
	private String sRes;
	private String[] arMsg;

	/**
	 * Height of the text fields: 28 pixels on Windows, and 33 elsewhere where the larger
	 * DialogInput font is set.
	 */
	private int txtHeight;

/*-------------------------------------------------------------------------*/
	public void init() {
		sFileSeparator = System.getProperty("file.separator");
		cFileSeparator = sFileSeparator.charAt(0);

		if ( bApplication == false ) {
			// Parameter des Applets einlesen
			paraAppPath = getAppletPath();
			paraProductName = getParameter("PRODUCTNAME");
			paraFnRel = getParameter("RELFILE");
			paraRelease = getParameter("RELEASE");
		}

		setBackground(Color.lightGray);
		setLayout(null);

		setLayout(new BorderLayout());

		res = ResourceBundle.getBundle("hob.tools.jpkey.JProductKeyResource");

		sTitle = res.getString("TITLE");

		txtHeight = 28;
		// An os.name without "indow" means a platform other than Windows, which gets the
		// monospaced font and the taller fields.
		if ( System.getProperty("os.name").indexOf("indow") < 0 ) {
			setFont (new Font("DialogInput", Font.PLAIN, 11) );
			txtHeight = 33;
		}

		// Label release
		labBezRelease = new Label("Release:");
		// Every control uses absolute bounds because the inner panel has a null layout. Rows stack
		// downward to the separator at y 230 and the buttons at y 245.
		labBezRelease.setBounds(20, 0, 70, 25);
		labRelease = new Label(paraRelease);
		labRelease.setBounds(100, 0, 200, 25);

		// Label Produktbeschreibung
		sRes = res.getString("FREE");
		sRes = SubstituteKeyword( sRes );
		labFree = new Label(sRes);
		labFree.setBounds(20,25,250,25);

		// Label InstallationPath
		sRes = res.getString("ENTER_PATH");
		sRes = SubstituteKeyword( sRes );
		labPath = new Label(sRes);
		labPath.setBounds(20,65,380,25);

		// Same drive-path test as in getRelFile: a value such as "C:\app\jtrel.dat" starts the
		// path field with that full text instead of the applet directory.
		if ( paraFnRel.length() > 1 && paraFnRel.charAt(1) == ':' ) {
			tfInstallationPath = new TextField(paraFnRel,35);
		}
		else {
			tfInstallationPath = new TextField(paraAppPath,35);
		}
		tfInstallationPath.setBounds(20,90,390,txtHeight);
		Button button = new Button(res.getString("BROWSE"));
		button.setBounds(330, 125, 80, 25);

		// Label Enter product key
		sRes = res.getString("ENTER_PRODUCTKEY");
		sRes = SubstituteKeyword( sRes );
		labEnterProductKey = new Label(sRes);
		labEnterProductKey.setBounds(20,155,390,25);

		// Serialnummer
		tfSerialno = new TextField("",15);
		tfSerialno.setBounds(20, 185, 132, txtHeight);
		// TryoutKey
		tfCDKey = new TextField("",15);
		tfCDKey.setBounds(166, 185, 242, txtHeight);

		// Trennlinie
		buttTrennlinie = new Button("");
		// An empty button only three pixels high serves as a horizontal separator line.
		buttTrennlinie.setBounds(10, 230, 405, 3);

		// Button OK und Cancel
		ok = new Button(res.getString("OK"));
		// The localized captions also become the action commands that actionPerformed compares
		// against.
		ok.setBounds(180, 245, 70, 25);
		cancel = new Button(res.getString("CANCEL"));
		cancel.setBounds(265,245,145,25);

		Container container = new Panel();
		add(container, BorderLayout.CENTER);
		container.setLayout(null);

		// Fettschrift setzen 
		f = new Font("Arial", Font.BOLD, 12);
		labFree.setFont( f );

		container.add( labFree );
		container.add( labBezRelease );
		container.add( labRelease );
		container.add( labEnterProductKey );
		container.add( tfSerialno );
		container.add( tfCDKey );
		container.add( labPath );
		container.add( tfInstallationPath );
		container.add( button );
		container.add( buttTrennlinie );
		container.add( ok );
		container.add( cancel );

		// In applet mode the fields are loaded from the release file here; in application mode
		// addNotify does this.
		if ( tfInstallationPath != null ) {
			if ( bApplication == false ) { 
				setDialogFields();
			}
		}
		tfInstallationPath.requestFocus();

		// Pressing Enter in the key field fires an action whose command is the field's text, which
		// actionPerformed treats as OK.
		tfCDKey.addActionListener(this);
		ok.addActionListener(this);
		button.addActionListener(this);
		cancel.addActionListener(this);
	}

	/*-------------------------------------------------------------------------*/
	private void onCancel() {
		// Evaluation path: reuses the stored pair for the file's product id, or creates a tryout
		// key with serial "0". It saves the pair and the path to hobpk.dat, refreshes the fields,
		// and reports the expiry.
		String sRelease = "";
		String sRelFile;

		sRelease = labRelease.getText();
		if (sRelease != null) sRelease = sRelease.trim();

		// A null result means the release file was not found under the path field, so the user is
		// told and nothing is written.
		sRelFile = getRelFile( paraFnRel );
		if ( sRelFile == null ) {
			sRes = res.getString("JTREL_DIR");
			sRes = SubstituteKeyword( sRes );
			arMsg = new String[1]; arMsg[0] = sRes;
			new MessageBoxFrame( res.getString("PRODUCTKEY"), arMsg, false);
			return;
		}

		// JTrel erzeugen und laden
		byte[] pBuffer = sRelFile.getBytes();
		pJTrel = new JTrelC( pBuffer );

		sCurrentPK = new String[2];
		sCurrentPK[0]= ""; sCurrentPK[1]="";

		int iProductId = pJTrel.getProductID();
		// Both strings are empty when hobpk.dat or the id's entries are missing, which selects the
		// tryout branch below.
		sCurrentPK = getStoredProductKey( iProductId );
		pJTrel.WriteRelease( sRelease, paraRevision );
		if ( sCurrentPK[0].length() == 0 ) {
			// The new key is stored with serial "0", so the next evaluation click takes the else
			// branch and writes the same pair again.
			String sTryoutPK = pJTrel.BuildTryoutCDKey( 1, paraTryoutComponents); // Testlizenz erzeugen
			sCurrentPK[0] = "0";
			sCurrentPK[1] = sTryoutPK;
			System.out.println("ProductID ="+iProductId+"Tryout-Key="+sTryoutPK+"\n\n");
		}
		else {
			System.out.println("previous Tryout Key used.");
			pJTrel.writeProductKey( sCurrentPK[0], sCurrentPK[1] );
		}
		putProductKeyToStore( iProductId, sCurrentPK );
		putAppPathToStore( iProductId );

		// setDialogFields reloads the file, so the fields and the release label reflect what was
		// just written.
		setDialogFields();

		// optional: für 2. Komponente einen eigenen Lizenz Key eintragen
		if ( paraFnRel1.length() > 0 ) {
			sRelFile = getRelFile( paraFnRel1 );
			if ( sRelFile != null ) {
				// JTrel erzeugen und laden
				pBuffer = sRelFile.getBytes();
				pJTrel = new JTrelC( pBuffer );
				pJTrel.WriteRelease( sRelease, paraRevision );
				iProductId = pJTrel.getProductID();
				sCurrentPK = getStoredProductKey( iProductId );
				if ( sCurrentPK[0].length() == 0 ) {
					String sTryoutPK = pJTrel.BuildTryoutCDKey( 1, paraTryoutComponents); // Testlizenz erzeugen
					sCurrentPK[0] = "0";
					sCurrentPK[1] = sTryoutPK;
				}
				else {
					System.out.println("previous Tryout Key used.");
					pJTrel.writeProductKey( sCurrentPK[0], sCurrentPK[1] );
				}
				putProductKeyToStore( iProductId, sCurrentPK );
				putAppPathToStore( iProductId );
			}
		}

		if ( pJTrel != null ) {
			boolean bErr;
			// A positive day count gives an information box, and zero or less gives one flagged as
			// an error; the expiry date is appended in both cases.
			if ( pJTrel.getRemainingDays() > 0 ) {
				bErr = false;
				sRes = res.getString("TRYOUT_UNTIL");
			}
			else {
				bErr = true;
				sRes = res.getString("TRYOUT_EXPIRED");
			}
			sRes += pJTrel.getExpiringDate();

			arMsg = new String[1]; arMsg[0] = sRes;
			new MessageBoxFrame( res.getString("PRODUCTKEY"), arMsg, bErr );
		}
		//Sollte die Dialogbox von der Kommandozeile gestartet worden sein, dann muss das Programm hier beendet werden
		if ( bApplication ) {
			AppletFrame.dispose();
			System.exit(0);
		}
	}

	/*-------------------------------------------------------------------------*/
	private void onOK() {
		// Handles OK and Enter: validates the serial, checks the serial and key against the
		// release file, writes them on success, and repeats the process for the optional second
		// file.
		String sRelease = "";
		String sRelFile;
		String sKey = "";
		String sCDKey = "";
		String sID = "";
		String sSN = "";

		// Serialnummer holen
		sSN = tfSerialno.getText().trim();
		// Only the format is checked. For example "12a", an empty field or a number beyond the int
		// range stops the method before any file is read.
		try {
			Integer.valueOf( sSN );
		} 
		catch ( NumberFormatException e ) {
			arMsg = new String[1]; arMsg[0] = res.getString("PRODUCTKEY_ILLEGAL");
			if ( !paraSuppressDlg ) {
				new MessageBoxFrame(res.getString("PRODUCTKEY"), arMsg, false);
			}
			else {
				System.out.println("ProductKey-onOK: "+arMsg[0]);
			}
			return;
		}

		//CDKey holen
		sCDKey = tfCDKey.getText().trim().toUpperCase();

		// Releaseinformationen holen
		sRelease = labRelease.getText();
		if ( sRelease != null ) sRelease=sRelease.trim();

		// Prüfen ob die angegebenen Verzeichnisse vorhanden sind (z.B. JTREL.DAT)
		sRelFile = getRelFile( paraFnRel );
		if ( sRelFile == null ) {
			sRes = res.getString("JTREL_DIR");
			sRes = SubstituteKeyword( sRes );
			arMsg = new String[1]; arMsg[0] = sRes;
			if (!paraSuppressDlg) {
				new MessageBoxFrame( res.getString("PRODUCTKEY"), arMsg, false);
			}
			else {
				System.out.println("ProductKey-onOK: "+arMsg[0]);
			}
			return;
		}

		// Produkt Key gegen ProduktDB prüfen
		byte[] pBuffer = sRelFile.getBytes();
		pJTrel = new JTrelC( pBuffer );
		boolean bOk=false;

		// A positive return is the product id the pair belongs to; zero or less means the pair is
		// wrong.
		int iProductId=pJTrel.checkProductKey( sSN, sCDKey);
		if ( iProductId > 0 ) {
			// The id must also be accepted by isValidProductId for this release file; otherwise
			// the ID_DOESNOTFIT message is shown.
			if ( pJTrel.isValidProductId(iProductId) ) {
				pJTrel.WriteRelease( sRelease, paraRevision );
				// bOk stays false unless this write succeeds, and only a true value reaches the
				// second-file step and the exit below. A failed write is reported with the
				// directory message.
				bOk = pJTrel.writeProductKey( sSN, sCDKey );
	
				if ( bOk ) {
					// Only tryout keys (serial "0") are saved in hobpk.dat for later reuse by the
					// evaluation button; a full key gets the PRODUCTKEY_OK message instead.
					if ( sSN.compareTo("0") == 0 ) {
						sCurrentPK = new String[2];
						sCurrentPK[0] = sSN;
						sCurrentPK[1] = sCDKey;
						putProductKeyToStore( iProductId, sCurrentPK ); // Trykey speichern
						sRes = res.getString("TRYOUT_UNTIL");
						sRes += pJTrel.getExpiringDate();
					}
					else sRes = res.getString("PRODUCTKEY_OK");
				}
				else sRes = res.getString("JTREL_DIR");

				sRes = SubstituteKeyword( sRes );
				arMsg = new String[1]; arMsg[0] = sRes;
				if ( !paraSuppressDlg ) {
					new MessageBoxFrame( res.getString("PRODUCTKEY"), arMsg, false );
				}
				else {
					System.out.println("ProductKey-onOK: "+arMsg[0]);
				}
			}
			else {
				sRes = res.getString("ID_DOESNOTFIT");
				sRes = SubstituteKeyword( sRes );
				arMsg = new String[1]; arMsg[0] = sRes;
				if (!paraSuppressDlg) {
					new MessageBoxFrame( res.getString("PRODUCTKEY"), arMsg, false );
				}
				else {
					System.out.println("ProductKey-onOK: "+arMsg[0]);
				}
			}
		}
		else {
			sRes = res.getString("PRODUCTKEY");
			sRes = SubstituteKeyword( sRes );
			arMsg = new String[1]; arMsg[0] = res.getString("PRODUCTKEY_WRONG");
			if (!paraSuppressDlg) {
				new MessageBoxFrame( sRes, arMsg, false);
			}
			else {
				System.out.println("ProductKey-onOK: "+arMsg[0]);
			}
		}

		if ( bOk == true ) {
			// Prüfen
			iProductId = pJTrel.getProductID();
			sKey = pJTrel.getSerialNumber();
			sID  = pJTrel.getCDKey();
			sRelease = pJTrel.getRelease();

			labRelease.setText(sRelease);

			// Keys in im Filesystem speichern
			putAppPathToStore(iProductId);

			// optional: für 2. Komponente einen eigenen Lizenz Key eintragen
			if ( paraFnRel1.length() > 0 ) {
				sRelFile = getRelFile( paraFnRel1 );
				if ( sRelFile != null ) {
					// JTrel erzeugen und laden
					pBuffer = sRelFile.getBytes();
					pJTrel = new JTrelC( pBuffer );
					// If the second file rejects the pair, it is skipped without a message; only
					// an invalid product id is reported.
					int iProductId1 = pJTrel.checkProductKey( sKey, sID);
					if ( iProductId1 > 0 ) {
						if ( pJTrel.isValidProductId(iProductId1) ) {
							pJTrel.WriteRelease( sRelease, paraRevision );
							pJTrel.writeProductKey( sKey, sID );
							if ( sKey.compareTo("0") == 0 ) {
								sCurrentPK[0] = sKey;
								sCurrentPK[1] = sID;
								putProductKeyToStore( iProductId1, sCurrentPK );
							}
							putAppPathToStore( iProductId1 ); // Keys in im Filesystem speichern
						}
						else {
							arMsg = new String[1]; arMsg[0] = "invalid!";
							if (!paraSuppressDlg) new MessageBoxFrame("ProductId", arMsg, false );
							else System.out.println("ProductKey-onOK: "+arMsg[0]);
						}
					}
				}
			}
			//Sollte die Dialogbox von der Kommandozeile gestartet worden sein, dann muss Das Programm nach Eingabe von <OK> beendet werden
			// exit alone: dispose() would wait on the event thread while addNotify (-u) holds the tree lock
			if ( bApplication ) {
				System.exit(0);
			}
		}
	}
	/*-------------------------------------------------------------------------*/
	private void setDialogFields() {
		// Loads the release file for the current path field and shows its contents. When no file
		// is found, the fields stay as they are.
		String sKey="",sID="";
		String sRelease = "";
		String sRelFile;

		sRelFile = getRelFile( paraFnRel );
		if ( sRelFile == null ) return;
		// JTrel erzeugen und laden
		byte[] pBuffer = sRelFile.getBytes();
		pJTrel = new JTrelC( pBuffer );

		sKey = pJTrel.getSerialNumber();
		if ( sKey != "" ) new Integer(0);
		sID  = pJTrel.getCDKey();
		sRelease = pJTrel.getRelease();
		String sProductName = pJTrel.getProductName();


		// Seriennummer ungleich 0: vorhandenen Schlüssel anzeigen
		if ( sKey.compareTo("0") != 0 ) {
			tfSerialno.setText(sKey);
			tfCDKey.setText(sID);
			if ( paraSuppressDlg ) {
				System.out.println("Exit JProductKey: cdkey already exists.");
				System.exit(0); // direkt beenden
			}
		}
		else {
			tfSerialno.setText("");
			tfCDKey.setText("");
		}
		labRelease.setText(sRelease);
		// Only when no product name was supplied does the file's name replace it, and the two
		// labels containing %PRODUCT% are rebuilt with it. Later calls keep that first name.
		if ( paraProductName.length() < 1 ) {
			paraProductName = sProductName;
			String sRes;
			sRes = res.getString("FREE");
			sRes = SubstituteKeyword( sRes );
			labFree.setText(sRes);
			sRes = res.getString("ENTER_PATH");
			sRes = SubstituteKeyword( sRes );
			labPath.setText(sRes);
		}
	}

	/*-------------------------------------------------------------------------*/
	String getRelFile( String fnRel ) {
		// Builds the release file path from the path field. For example, with separator '/', field
		// "/opt/app" and fnRel "jtrel.dat", it first tries "/opt/app/lib/jtrel.dat", then
		// "/opt/app/jtrel.dat". It returns null if neither exists.
		String sText = tfInstallationPath.getText();
		File f;

		// A separator is appended only when missing. An empty field stays empty, so the lookup
		// becomes relative to the working directory.
		if ( sText.length() > 0 &&
				sText.charAt(sText.length()-1) != sFileSeparator.charAt(0)) {
			sText +=sFileSeparator;
		}

		// JRel aus Verzeichnis /lib verwenden
		String sOldText = sText;

		// nur wenn angegebenes File nicht mit ..:\ beginnt den Pfad anhaengen
		if ( fnRel.length() > 1 && fnRel.charAt(1) == ':' ) {
			sText = fnRel;
		} else {
			sText += "lib"+sFileSeparator+fnRel;
		}

		// Ist die Datei im Verzeichnis /lib vorhanden ?
		f = new File( sText );
		// The fallback in this branch also applies to a drive path, and in that case it still puts
		// the field text in front of fnRel.
		if ( f.exists() == false || sText.indexOf(fnRel,0) < 0 ) {
			// nein, dann ohne /lib versuchen
			sText = sOldText+fnRel;
		}

		// kompletten Datei-Namen anhand des Pfades erzeugen und pruefen ob diese existiert
		f = new File( sText );
		if ( f.exists() == false || sText.indexOf(fnRel,0) < 0 ) {
			System.out.println("file doesn't exist: "+sText);
			sText = null;
		}
		return sText;
	}

	/*-------------------------------------------------------------------------*/
	// Browse Button geklickt
	void onBrowse() {
		// Browser Dialog öffnen
		sRes = res.getString("SEARCH_PATH");
		sRes = SubstituteKeyword( sRes );

		installationDirectory = getParameter ("InstallationPath");

		try
		{
			// invokeLater queues the Swing chooser on the event thread and returns at once, so the
			// field changes only after the user chooses. Catching Throwable also covers errors
			// such as Swing classes being absent, which switches to the AWT FileDialog.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					//Create a file chooser
					JFileChooser fc = new JFileChooser(".");

					fc.setMultiSelectionEnabled(false);
					fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					int returnVal = fc.showOpenDialog(null);

					if (returnVal == JFileChooser.APPROVE_OPTION) {
						File file = fc.getSelectedFile();
						if (file != null)
						{
							tfInstallationPath.setText( file.getPath() );
							setDialogFields();
						}
					}
				}
				});
		} catch( Throwable th )
		{
			// Ersatz: AWT FileDialog
			FDialog = new FileDialog(new Frame(), sRes, FileDialog.LOAD);
			FDialog.setDirectory ( installationDirectory );
			FDialog.setFilenameFilter(new myFilter());
			FDialog.setFile("*.*");
			FDialog.show();

			// A cancelled FileDialog returns a null directory, which leaves the field unchanged.
			if (FDialog.getDirectory() != null)
			{
				tfInstallationPath.setText( FDialog.getDirectory() );
				setDialogFields();
			}
		}
	}

	public void actionPerformed(ActionEvent event) {
		// The checks are separate ifs, not else-ifs, comparing the command with the same resource
		// strings that label the buttons.
		String action = event.getActionCommand();

		if ( action.equals( res.getString("BROWSE") ) ) {
			onBrowse();
		}
		if ( action.equals( res.getString("OK") ) ) {
			onOK();
		}
		if ( action.equals( res.getString("CANCEL") ) ) {
			onCancel();
		}
		// Enter Taste verarbeiten
		if ( tfCDKey != null && action.equals( tfCDKey.getText() ) ) {
			onOK();
		}
	}
	/*-------------------------------------------------------------------------*/
	String SubstituteKeyword( String sOrgText ) {
		// Replaces each %PRODUCT% with paraProductName, handling one occurrence per pass from the
		// left until none remains. For example, "Register %PRODUCT%." with the name "X" becomes
		// "Register X.".
		String sProduct = ""; // Produktname
		String sProductNamePara = "%PRODUCT%";
		String sLeading = "";
		String sTrailing = "";
		String sRes = "";

		boolean bRepeat = true;
		int iProdKeywPos = -1;
		sRes = sOrgText;

		while ( bRepeat == true ) {
			sProduct = paraProductName;

			iProdKeywPos = sRes.indexOf( sProductNamePara );
			if ( iProdKeywPos < 0  ) sProduct = "";

			if ( iProdKeywPos > -1 ) {
				bRepeat = true;
				// String mit führendem und folgendem Text ohne Produktnamen bereitstellen
				sLeading = sRes.substring( 0, iProdKeywPos );
				sTrailing = sRes.substring(iProdKeywPos+sProductNamePara.length(), sRes.length() );
				sRes = sLeading+sProduct+sTrailing;
			}
			else bRepeat = false;
		}
		return( sRes );
	}


	/*-------------------------------------------------------------------------*/
	private void putLogMessage(String sKey,String sValue) {
		// Merges one entry into hoblog.txt in the user's home directory. A missing or unreadable
		// file starts from an empty set, and a save failure is only printed.
		String sFileSep = System.getProperty("file.separator");
		Properties properties = new Properties();

		String sFile = System.getProperty("user.home");
		sFile += sFileSep+"hoblog.txt";

		try {
			properties.load(new FileInputStream(sFile));
		}
		catch(IOException ioe) {
		}

		properties.put (sKey,sValue);
		properties.put("","");
		try {
			properties.save(new FileOutputStream(sFile), "Vendor Log");
		} 
		catch (IOException ioe) {
			System.out.println( "cannot save properties."+sFile+
					" Exception:"+ioe);
		}
		return;
	}

	/*-------------------------------------------------------------------------*/
	private void putProductKeyToStore(int iProductId, String sPK[]) {
		// Loads hobpk.dat, sets the entries <id>_Serial and <id>_Key (for example 12_Serial and
		// 12_Key), and saves the whole set, which keeps the entries for other ids. If loading
		// fails, the file is rewritten with only these entries.
		String sKey = "";
		String sFileSep = System.getProperty("file.separator");
		Properties properties = new Properties();

		String sFile = System.getProperty("user.home");
		sFile += sFileSep+"hobpk.dat";

		try { properties.load(new FileInputStream(sFile)); }
		catch(IOException ioe) {}

		sKey = String.valueOf(iProductId);
		properties.put (sKey+"_Serial",sPK[0]);
		properties.put (sKey+"_Key",sPK[1]);

		try {
			properties.save(new FileOutputStream(sFile), "PK settings");
		}
		catch (IOException ioe) {
			System.out.println( "cannot save properties."+sFile+
					" Exception:"+ioe);
		}
		return;
	}

	/*-------------------------------------------------------------------------*/
	private void putAppPathToStore(int iProductId) {
		String sKey = "";
		String sFileSep = System.getProperty("file.separator");
		Properties properties = new Properties();

		String sFile = System.getProperty("user.home");
		sFile += sFileSep+"hobpk.dat";

		try { properties.load(new FileInputStream(sFile)); }
		catch(IOException ioe) {
		}

		sKey = String.valueOf(iProductId);
		String sAppPath = tfInstallationPath.getText();
		// If "www" occurs past index 3, the path is cut just before the character in front of it.
		// For example, "C:\app\www" gives index 7 and becomes "C:\app".
		int Idx = sAppPath.indexOf("www");
		if ( Idx > 3 ) {
			sAppPath = sAppPath.substring(0,Idx-1);
		}
		properties.put (sKey+"_AppPath",sAppPath);

		try {
			properties.save(new FileOutputStream(sFile), "PK settings");
		}
		catch (IOException ioe) {
			System.out.println( "cannot save properties."+sFile+
					" Exception:"+ioe);
		}
		return;
	}

	/*-------------------------------------------------------------------------*/
	private String[] getStoredProductKey(int iProductId) {
		// Returns the pair {serial, key} for the id and never null. Both are empty strings when
		// the file or the entries are missing.
		String sKey = "";
		String[] sRet = new String[2];
		sRet[0] = "";
		sRet[1] = "";

		String sFileSep = System.getProperty("file.separator");
		Properties properties = new Properties();

		String sFile = System.getProperty("user.home");
		sFile += sFileSep+"hobpk.dat";

		try {
			properties.load(new FileInputStream(sFile));
			sKey = String.valueOf(iProductId);
			// default ist "", wenn die Keys noch nicht existieren
			sRet[0] = properties.getProperty(sKey+"_Serial", "");
			sRet[1] = properties.getProperty(sKey+"_Key", "");
		}
		catch(IOException ioe) {
		}
		return( sRet );
	}

	/*-------------------------------------------------------------------------*/
	public void addNotify() {
		// Runs when the component gets its native peer. Before init has created the fields, the
		// null check makes it do nothing. A paraSuppressDlg submission here prints its results
		// instead of showing dialogs, and the flag is then cleared.
		super.addNotify();

		if ( tfInstallationPath != null ) {
			setDialogFields();
			if ( paraSerialNo.length() > 0 && paraPID.length() > 0 ) {
				tfSerialno.setText(paraSerialNo);
				tfCDKey.setText(paraPID);
				if ( paraSuppressDlg ) {
					onOK();
					paraSuppressDlg = false;
				}
			}

			paraSuppressDlg = false;
			// A release given as a parameter overrides the value that setDialogFields read from
			// the file.
			if ( paraRelease.length() > 0 ) {
				labRelease.setText( paraRelease );
			}
		}
	}

	/*-------------------------------------------------------------------------*/
	// Bestimme das Verzeichnis aus dem das Applet aufgerufen wurde
	String getAppletPath() {
		// Derives a local directory from the page URL. Slashes become the platform separator, a
		// leading separator is dropped, the last name is cut off, and '|' becomes ':'. For
		// example, with '\' the URL "/C|/app/page.html" gives "C:\app".
		int i = 0;
		int j;
		String sShortFileName = "";
		String s5 = getDocumentBase().getFile();
		s5 = s5.replace( '/', cFileSeparator );

		if ( s5.charAt(0) == cFileSeparator ) i = 1;

		// bei WWW-Adressen das Trennzeichen "|"
		// entfernen und durch Doppelpunkt ersetzen
		j = s5.lastIndexOf( cFileSeparator );
		// If the only separator is the leading one, or none exists, j equals i and the result is
		// an empty string.
		if ( j < i ) j = i;
		sShortFileName = s5.substring(i, j);
		sShortFileName = sShortFileName.replace( '|', ':' );

		return sShortFileName;
	}
}
