/*
 * Runs the product-key applet as a standalone application. The constructor parses command-line
 * options into fields of the JProductKeyApplet it receives, then puts the applet in this frame,
 * sets itself as the applet's stub and context, and calls init() and start() the way a browser
 * would. The stub and context methods give fixed answers, so the applet gets no document base,
 * code base, images or parameters through them. Each frame keeps its own table of input streams by
 * key, and closing the window ends the JVM.
 */
package hob.tools.jpkey;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class AppletFrame extends Frame implements AppletStub, AppletContext
{
  /**
   * Codes for the option last seen. An argument with no recognised option is added to the field of
   * the current code, so a value split by spaces on the command line is joined again.
   */
  final static int INSTPATH=0;
  final static int PNAME   =1;
  final static int RELFILE =2;
  final static int RELEASE =3;
  final static int SECOND_RELFILE =4;
  final static int REVISION =5;
  final static int TRYOUT_COMPONENT =6;
  final static int SUPPRESS_DIALOG =7;
  final static int SERIALNO=8;
  final static int PID =9;

  AppletFrame(Applet applet,int width,int height,String[] args)
  {
    // para_id starts at INSTPATH (0), so leading arguments without an option go to the
    // installation path.
    int para_id=0;
    int x;
    int new_para;
    try
    {
      for(int i=0;i<args.length;i++)
      {
        String param=args[i];
        // new_para keeps the current code so it can be restored when a match turns out not to be
        // an option.
        new_para=para_id;
        // For the following commands, the whole argument string is searched:
        if((x=param.indexOf("-a"))>=0)    // INSTALLATION PATH
          para_id=INSTPATH;
        else if((x=param.indexOf("-b"))>=0)    // PRODUCT NAME
          para_id=PNAME;
        else if(((x=param.indexOf("-c"))>=0)&&(param.charAt(2)!='1'))    // RELEASE FILE
          para_id=RELFILE;
        else if(((x=param.indexOf("-c1"))>=0))    // SECOND RELEASE FILE (-c1filename)
          para_id=SECOND_RELFILE;
        else if((x=param.indexOf("-d"))>=0)    // RELEASE NAME
          para_id=RELEASE;
        else if((x=param.indexOf("-s"))>=0)  // Serial Number
          para_id=SERIALNO;
        else if((x=param.indexOf("-k"))>=0)  // PID
          para_id=PID;
        else if((x=param.indexOf("-r"))>=0)  // revision
          para_id=REVISION;
        else if((x=param.indexOf("-t"))>=0)  // Tryout with n components  
          para_id=TRYOUT_COMPONENT;
        else if((x=param.indexOf("-u"))>=0)  // suppress dialog  
        {
          // x is set to -1 so the argument is not cut, since the flag needs no value.
          x=-1;
          para_id=SUPPRESS_DIALOG;
        }
        processes:
        {
          // A match counts as an option only at the start or after a space. For example,
          // "my-setup" finds "-s" at 2 with 'y' before it, so the code reverts and the whole
          // string is appended to the current field.
          if(x>0)
            if(param.charAt(x-1)!=' ')
            {
              // No separator, not a command
              para_id=new_para;
              x=-1;
              break processes;
            }
        }
        // Build parameter
        if(x>=0)
          param=param.substring(x+2);
        switch(para_id)
        {
          case INSTPATH:
          // The first value sets the field and later ones are appended after a space. For example,
          // "-aC:\Program" then "Files" gives "C:\Program Files": the second argument matches no
          // option, x ends at -1 from the last indexOf, and INSTPATH stays current.
          if(((JProductKeyApplet)applet).paraAppPath.length()==0)
            ((JProductKeyApplet)applet).paraAppPath=param;
          else
          {
            ((JProductKeyApplet)applet).paraAppPath=((JProductKeyApplet)applet).paraAppPath + " ";
            ((JProductKeyApplet)applet).paraAppPath=((JProductKeyApplet)applet).paraAppPath + param;
          }
          break;
          case PNAME:
          if(((JProductKeyApplet)applet).paraProductName.length()==0)
          {
            ((JProductKeyApplet)applet).paraProductName=param;
          }
        else
        {
            ((JProductKeyApplet)applet).paraProductName=((JProductKeyApplet)applet).paraProductName + " ";
            ((JProductKeyApplet)applet).paraProductName=((JProductKeyApplet)applet).paraProductName + param;
        }
        break;
        case RELFILE:
          if(((JProductKeyApplet)applet).paraFnRel.length()==0)
          {
            ((JProductKeyApplet)applet).paraFnRel=param;
          }
          else
          {
            ((JProductKeyApplet)applet).paraFnRel=((JProductKeyApplet)applet).paraFnRel + " ";
            ((JProductKeyApplet)applet).paraFnRel=((JProductKeyApplet)applet).paraFnRel + param;
          }
          break;
        case RELEASE:
          if(((JProductKeyApplet)applet).paraRelease.length()==0)
          {
            ((JProductKeyApplet)applet).paraRelease=param;
          }
          else
          {
            ((JProductKeyApplet)applet).paraRelease=((JProductKeyApplet)applet).paraRelease + " ";
            ((JProductKeyApplet)applet).paraRelease=((JProductKeyApplet)applet).paraRelease + param;
          }
          break;
        // REVISION, SERIALNO and PID keep only the last value instead of joining.
        case REVISION:
          ((JProductKeyApplet)applet).paraRevision=param;
          break;
        case TRYOUT_COMPONENT:
          ((JProductKeyApplet)applet).paraTryoutComponents=Integer.parseInt(param);
          break;
        case SUPPRESS_DIALOG:
          ((JProductKeyApplet)applet).paraSuppressDlg=true;
          break;
        case SERIALNO:
          ((JProductKeyApplet)applet).paraSerialNo=param;
          break;
        case PID:
          ((JProductKeyApplet)applet).paraPID=param;
          break;
        case SECOND_RELFILE: // the leading '1' of -c1 is stripped from the first part
          if(((JProductKeyApplet)applet).paraFnRel1.length()==0)
          {
            ((JProductKeyApplet)applet).paraFnRel1=param.substring(1);
          }
          else
          {
            ((JProductKeyApplet)applet).paraFnRel1=((JProductKeyApplet)applet).paraFnRel1 + " ";
            ((JProductKeyApplet)applet).paraFnRel1=((JProductKeyApplet)applet).paraFnRel1 + param;
          }
          break;
        default:
        }
      }
    }
    catch(ArrayIndexOutOfBoundsException e)
    {
      // Any exception ends the loop. Fields set so far stay, the remaining arguments are ignored,
      // and the frame is still built.
      System.out.println("Commandline OutOfBoundsEx: " + e);
    }
    catch(RuntimeException e)
    {
      System.out.println("Commandline RuntimeEx: " + e);
    }
    catch(Exception e)
    {
      System.out.println("Commandline Ex: " + e);
    }  
    // The window is made 50 pixels taller when os.name contains LINUX.
    if(System.getProperty("os.name").toUpperCase().indexOf("LINUX")>=0)
      setSize(width,height+50);
    else
      setSize(width,height);
  
    add(applet,"Center");   
    this.setLocation(200,150);    
    // The stub is set before init() so that calls the applet makes through it during init() reach
    // this frame.
    applet.setStub(this);
    
    //save back the frame in applet
    ((JProductKeyApplet)applet).AppletFrame = this;
    ((JProductKeyApplet)applet).bApplication=true;
    applet.init();
    // Change title. An applet would take the title from HTML
    setTitle(((JProductKeyApplet)applet).sTitle);
    this.show();
    applet.start();
    this.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        // Closing the window exits the whole JVM, not just this frame.
        System.exit(0);
      }
    });
  }
  
  // methods of appletStub
  public boolean isActive(){return true;}
  public URL getDocumentBase(){return null;}
  public URL getCodeBase(){return null;}
  /**
   * Every parameter name yields an empty string, never null.
   */
  public String getParameter(String name){return "";}
  public AppletContext getAppletContext(){return this;}
  public void appletResize(int width,int height){}
  // methods of appletContext
  public AudioClip getAudioClip(URL url){return null;}
  public Image getImage(URL url){return null;}
  public Applet getApplet(String name){return null;}
  public Enumeration getApplets(){return null;}
  public void showDocument(java.net.URL url){}
  public void showDocument(java.net.URL url,String target){}
  public void showStatus(String status){}
  // streams kept by key for the applets of this frame
  private Hashtable streams=new Hashtable();
  /**
   * A null stream removes the key instead, because Hashtable does not accept null values.
   */
  public void setStream(String key,InputStream stream){if(stream==null)streams.remove(key);else streams.put(key,stream);}
  public InputStream getStream(String key){return (InputStream)streams.get(key);}
  public Iterator getStreamKeys(){return streams.keySet().iterator();}
}
