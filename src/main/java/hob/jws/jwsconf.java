package hob.jws;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/*
=============================================================================
  Comments to jwsconf
=============================================================================
  Reason and target of implementation
   - Java Web start configuration frame.
*/
//-----------------------------------------------------------------------------
/** HOBLink JWT Java Web Start configuration
   above all GUI-loop
  */
 
public class jwsconf extends Frame{
	//================================================================ static methods	
/** static main method
*/
  public static void main(String arg[]) 
  	{
  	jwsconf jwscf;
  	String szwebserver;
  	int ix;
  	//------------------------------------------------------------------------ init
  	szwebserver="";
  	// Constructing the frame creates the dialog through its field initializer. The frame itself is
  	// never shown.
  	jwscf = new jwsconf();
  	//------------------------------------------------------------------------ parameters
    for (ix = 0; ix < arg.length; ix++) 
    	{
    	if (arg[ix].startsWith("-w")) 
    		{
    		szwebserver=arg[ix].substring(2);
 	  	}
 	  	else
    		{
    		// Unknown parameters are reported and then ignored.
    		System.out.println("Invalid parameter");
    		}//else
  	}//for
  	//------------------------------------------------------------------------
  	if (szwebserver.length()==0) 
  		{
	  	jwscf.jwscdlg.setVisible(true);
  		jwscf.jwscdlg.requestFocus();
	  	jwscf.jwscdlg.addWindowListener(new WindowAdapter() 
	  		{
   			public void windowClosing(WindowEvent e) 
   			  {
    			// Closing the dialog ends the program without writing. Only OK writes.
    			System.exit(0);
    		  }//method
  		});//listener block
	  	}//if
  	else
  		{
  		// The text field only carries the value into writeconfigfile here.
  		jwscf.jwscdlg.setwebserver(szwebserver);
  		jwscf.jwscdlg.writeconfigfile();
  	}//else
  }//main

	//============================================================ instance data
 	/* JWS-configuration dialog */
 	jwsconfdialog jwscdlg = new hob.jws.jwsconfdialog(this);
			
}//class
//=============================================================================
