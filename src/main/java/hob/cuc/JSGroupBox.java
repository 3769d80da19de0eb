/*
 * An AWT panel that draws a two-tone etched frame with a caption set into its top edge, and puts
 * child components into an inner panel placed inside that frame. The constructors create the inner
 * panel and register the box as its own component listener, so addNotify and every resize call
 * redraw. redraw recomputes the frame corners plt and prb from the current size, places the inner
 * panel and rebuilds the insets; paint then draws the lines from those corners. add and remove
 * send every component except the inner panel itself on to the inner panel.
 */
package hob.cuc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

public class JSGroupBox extends Panel implements ComponentListener
	{
	// -------------------------------------------------------------------------
	private String name;
	// -------------------------------------------------------------------------
	private Panel inGroup;
	private LayoutManager panlm		= null;
	private Component compar[];
	private Color col,colout=null,colin=null,textcolor=Color.black;				// colour of panel and texts
	private Font textfont=new Font("Dialog", Font.PLAIN, 12);	// font of name of panel
	private int verBorderOffset=0,horBorderOffset=0;			// distance between border of frame and panel
	private Insets ins = new Insets(2,2,2,2);
	private boolean bpaint=false;
	Point plt=new Point(0,10);
	Point prb=new Point(100,100);	
	//--------------------------------------------------------------------------
	public JSGroupBox(String n)	{
		// The font height sets the caption midline (plt.y = h/2), and prb is sized for the caption
		// width plus 35 and two text lines; redraw later replaces both corners with values from
		// the real size.
		int h = getFontMetrics(textfont).getHeight();
		name = n;
		inGroup = new Panel();	
		textcolor=Color.black;
		addComponentListener(this);
		setSize(0,0);
		plt=new Point(0,h/2);
		prb=new Point(getFontMetrics(textfont).stringWidth(name)+35,h*2);
		// panlm is still null here, so children of the inner panel keep whatever bounds they are
		// given.
		inGroup.setLayout(panlm);
		add(inGroup);
	  }//constr
	//--------------------------------------------------------------------------
	public JSGroupBox(String n, LayoutManager panlm)	{
		int h = getFontMetrics(textfont).getHeight();
		name = n;
		inGroup = new Panel();
		this.panlm = panlm;
		textcolor=Color.black;
		addComponentListener(this);
		setSize(0,0);
		plt=new Point(0,h/2);
		prb=new Point(getFontMetrics(textfont).stringWidth(name)+35,h*2);
		// Places the inner panel 2 pixels inside the starting frame; with h=16 the panel starts at
		// y=10.
		inGroup.setBounds(2,(h/2)+2,getFontMetrics(textfont).stringWidth(name)+35-2,h*2-2);
		inGroup.setLayout(this.panlm);
		add(inGroup);
	  }//constr
	//--------------------------------------------------------------------------
	public void paint(Graphics g) {
		// yp is half of plt.y, so with h=16 (plt.y=8, yp=4) the top edge is drawn at y=7 and y=8.
		int j,h,yp=plt.y/2;
		FontMetrics fm = getFontMetrics(textfont);
		// Colours are resolved on first paint; once colin and colout are set, a later
		// setBackground no longer changes the line colours.
		if (col==null) {col=getBackground();}
		if (colin==null){colin = col.brighter();}
		if (colout==null){colout = col.darker();}

		g.setColor(colout);   		// upper left line = darker
		g.drawLine(plt.x,yp+3,plt.x+10,yp+3);
		g.setColor(colin);
		g.drawLine(plt.x+1,yp+4,plt.x+10,yp+4);
		j=fm.stringWidth(name);
		if (!name.equals("")){			// paint text at top
			g.setColor(textcolor);
			// The clip keeps the caption between x=17 and 10 pixels left of the right edge, one
			// text line high, so a long name is cut off rather than crossing the frame.
			g.setClip(plt.x+17,0,prb.x-10-(plt.x+17),fm.getHeight()+1);
			g.drawString(name,plt.x+17,plt.y+4);
			g.setClip(0,0,getSize().width,getSize().height);
		  }//if name
		g.setColor(colout); 
		// The top line right of the caption is drawn only if the caption leaves room, starting 7
		// pixels after the text; otherwise colin is selected for the right edge.
		if (j<(prb.x-(plt.x+24))){			// paint line right of text
			g.drawLine(plt.x+j+24,yp+3,prb.x-1,yp+3);
			g.setColor(colin);
			g.drawLine(plt.x+j+24,yp+4,prb.x-1,yp+4);
		  }
		else{
			g.setColor(colin);
		  }
		g.drawLine(prb.x,yp+3,prb.x,prb.y+3);
		g.setColor(colout); 
		g.drawLine(prb.x-1,yp+4,prb.x-1,prb.y+4);
		g.drawLine(prb.x-1,prb.y-1,plt.x,prb.y-1);
		g.setColor(colin);  				// lower right lines = brighter
		g.drawLine(prb.x,prb.y,plt.x,prb.y);
		g.drawLine(plt.x+1,prb.y-2,plt.x+1,yp+4);
		g.setColor(colout); 
		g.drawLine(plt.x,prb.y-1,plt.x,yp+3);
	  }//method paint
  //-----------------------------------------------------------------------------
	public void setBackground(Color c){col=c;}
	//-----------------------------------------------------------------------------
	public void setTextColor(Color c){textcolor=c;}
	//-----------------------------------------------------------------------------
	public void setVerOffset(int i){verBorderOffset=i;}
	//-----------------------------------------------------------------------------
	public void setHorOffset(int i){horBorderOffset=i;}
	//-----------------------------------------------------------------------------
	public void setTextFont(Font f)
		{
		textfont=f;
		setFont(f);
	  }//method
  //-----------------------------------------------------------------------------
	/** Sets the inner and outer line colours, which are used for paint.
	    */
  public void setLineColors(Color top, Color bottom)
  	{
  	colin = top;
  	colout = bottom;
	}//method

  //-----------------------------------------------------------------------------
	public Insets getInsets() {
		return ins;
	  }//method
	//-----------------------------------------------------------------------------
	public Dimension getPreferredSize() {
		Dimension d = inGroup.getPreferredSize();
		FontMetrics fm = getFontMetrics(textfont);
		int w= ins.left + d.width + ins.right;
		int h= ins.top + d.height + ins.bottom;
		// Widens the result to the caption width plus 34: with a 60-pixel caption and a 50-pixel
		// inner panel, w = max(54, 94) = 94.
		if (fm != null)	{
			int fw = fm.stringWidth(name)+34;
			if (fw>w) w = fw;
		  }//if
		return (new Dimension(w,h));
	  }//method
	//-----------------------------------------------------------------------------
	public Component add(Component comp) {
		// The constructors rely on this branch, because their add(inGroup) must reach the
		// container itself.
		if (comp==inGroup) {
			super.add(comp);
		}else{
			inGroup.add(comp);
		 }//if	
		return comp;
	  }//method
	//-----------------------------------------------------------------------------
	public Component add(Component comp, String name)	{
		if (comp == inGroup)	{
			super.add(comp);
		  }//if
		else{
			inGroup.add(comp,name);
		  }//else
		return comp;
	  }//method
	//-----------------------------------------------------------------------------
	public void remove(Component comp)
		{
		if (comp == inGroup)
			{
			super.remove(comp);
		  }//if
		else
			{
			inGroup.remove(comp);
		  }//else
	  }//method
	//-----------------------------------------------------------------------------
	public void addNotify()
		{
		super.addNotify();
		// Layout waits until the peer exists, when the size and font metrics are real.
		redraw();
	  }//method

  //-----------------------------------------------------------------------------
	public void componentHidden(ComponentEvent e)
		{
	  }//method
	//-----------------------------------------------------------------------------
	public void componentMoved(ComponentEvent e)
		{
	  }//method
	//-----------------------------------------------------------------------------
	public void componentShown(ComponentEvent e){
	  }//method
	//-----------------------------------------------------------------------------
	public void componentResized(ComponentEvent e){
		redraw();
	  }//method
	//-----------------------------------------------------------------------------
	public void redraw(){
		int h = getFontMetrics(textfont).getHeight();
		// A null layout keeps the bounds set below from being overridden.
		setLayout(null);
		plt=new Point(0,h/2);
		prb=new Point(getSize().width-1,getSize().height-1);
		// A vertical offset larger than half the font height moves the inner panel's top down.
		// Otherwise, for a 200x100 box with h=16 and no offsets, prb=(199,99) and the panel gets
		// bounds (2,16,195,82).
		if ((h/2)<verBorderOffset){
			inGroup.setBounds(horBorderOffset+2, plt.y/2+verBorderOffset+2, prb.x-2*(horBorderOffset+2), prb.y-2*(verBorderOffset+2)-plt.y/2);			
		  }//if
		else{
			inGroup.setBounds(horBorderOffset+2, h, prb.x-2*(horBorderOffset+2), prb.y-h-verBorderOffset-1);
		  }//else
		// The top inset equals the inner panel's y, so getInsets matches the placed panel.
		ins=new Insets(inGroup.getBounds().y, horBorderOffset+2, verBorderOffset+2, horBorderOffset+2);
		inGroup.setBackground(col);
		super.setBackground(col);
		bpaint=true;
		}//method
	//-----------------------------------------------------------------------------
	}//class
