/*
 * Draws a grid of DIMX by DIMY cells as a colour heat map and puts a text label in each cell. Each
 * cell's colour comes from the leaf count of the node that app.getAgNodeAt returns for it.
 * makeImage reads the grid size from attributes of app.bigFather and sizes cells so the image is
 * about 600 by 300 pixels. It then fills an indexed-colour image by linear interpolation between
 * cell centres. update keeps that image in the image field, building it only while the field is
 * null. It draws the image, the selected cluster's frame and the labels off screen, then copies
 * the result to the screen. Mouse presses turn pixel positions into cell coordinates for
 * app.modList.
 */
package prinovio;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

import xml.XMLTree;


@SuppressWarnings("serial")
class FramedArea extends Canvas {
  
  int DIMX;
  int DIMY;
  /**
   * Pixel width and height of one cell; makeImage replaces them with 600/DIMX and 300/DIMY.
   */
  int XSPACE=150;
  int YSPACE=75;
  
  Image image=null;
  GridFrame app;
  XMLTree tree;        
  
  public FramedArea (GridFrame appg)
    {                  
      app=appg;    
      DIMX=4;
      DIMY=4;
      addMouseListener (new MouseAdapter()
      {
        public void mousePressed (MouseEvent e)
        {   
          int x=e.getX ();
          int y=e.getY ();
          // Integer division turns pixels into a cell index, e.g. x=320 with XSPACE 150 gives cell
          // 2. The clamps below keep clicks past the last cell on the last row or column.
          x/=XSPACE;
          y/=YSPACE;
          if (x > DIMX-1)
            x=DIMX-1;
          if (y > DIMY-1)
            y=DIMY-1;
          app.modList (x,y);          
          // A double click only calls changeGridClusters when the selected cluster was split,
          // that is when its children are CLUSTER elements.
          if ((e.getClickCount()==2) && app.selCluster!=null && app.selCluster.first_child!=null && app.selCluster.first_child.tag.equals ("CLUSTER"))
            app.changeGridClusters (app.selCluster);
        }
      });
    }
    
  public Dimension getMinimumSize ()
    {  
      // Grid size times cell size, 600 by 300 with the constructor's 4 by 4 grid of 150 by 75
      // cells.
      return new Dimension (XSPACE*DIMX,YSPACE*DIMY);
    }
          
  public Dimension getPreferredSize ()
    {  
      return new Dimension (XSPACE*DIMX,YSPACE*DIMY);
    }
        
  // unsigned value of a byte
  public int b2i (byte b)
    {
      if (b<0)
        return 256+b; 
      else       
        return b;
    }        
  
  public Image makeImage ()
  {    
    if (app.bigFather==null)
      return null;
      
    setCursor (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));      
    // Integer.valueOf throws NumberFormatException if the attribute is not a decimal number; a
    // missing attribute means 4.
    String sdim=app.bigFather.getAttVal ("dimx");
    if (sdim!=null)
      DIMX=Integer.valueOf (sdim).intValue();
    else
      DIMX=4;
    
    sdim=app.bigFather.getAttVal ("dimy");
    if (sdim!=null)
      DIMY=Integer.valueOf (sdim).intValue();    
    else
      DIMY=4;
      
    // Integer division can leave a small margin, e.g. DIMX 7 gives 85-pixel cells and a 595-pixel
    // row.
    XSPACE=600/DIMX;
    YSPACE=300/DIMY;
    
    // One byte per pixel, each an index into the 256-entry colour model, stored row by row with
    // DIMX*XSPACE bytes per row.
    byte[] pix=new byte[DIMX*XSPACE*DIMY*YSPACE];     
    // Largest leaf count of any cell; counts are scaled so that this value maps to index 255.
    int maxslaves=0;
    int x,y,nbslaves,prevnbslaves,i;
    XMLTree ag;
    for (x=0;x<DIMX;x++)
    {
       for (y=0;y<DIMY;y++)
       {
          if ((ag=app.getAgNodeAt (x,y))!=null && (nbslaves=ag.getLeavesCount())>maxslaves)
            maxslaves=nbslaves;
       }
    }
    byte red[] = new byte[256];
    byte green[] = new byte[256];
    byte blue[] = new byte[256];  
    // Three Gaussian ramps: red peaks at index 255, green at 127.5 and blue near 0, so low counts
    // show blue, middle ones green and high ones red. Casts above 127 wrap negative, but
    // IndexColorModel reads the entries as unsigned.
    for (i=0; i<256; i++) {
      red[i]=(byte)(255.0*Math.exp ( (-(i-255.0)*(i-255.0))/(255.0*100.0))); 
      green[i]=(byte)(255.0*Math.exp ( (-(i-127.5)*(i-127.5))/(255.0*100.0))); 
      blue[i]=(byte)(255.0*Math.exp ( (-(i-2.55)*(i-2.55))/(255.0*200.0))); 
    }
    IndexColorModel cm=new IndexColorModel (8,256,red,green,blue);
    
    // interpolate horizontally along each row centre, then vertically between rows
    double init,slope;
    int k;
    // First pass: for each row, fill only the pixel row at the cell centre, ramping linearly from
    // one cell's centre to the next.
    for (y=0;y<DIMY;y++)
    {
      prevnbslaves=0;
      // x runs one past the last cell with a count of 0, and prevnbslaves starts at 0, so the ramp
      // falls to 0 at the left and right edges. Segment x starts at pixel x*XSPACE-XSPACE/2, the
      // centre of cell x-1.
      for (x=0; x<=DIMX; x++) {
        if (x==DIMX)
          nbslaves=0;
        else if ((ag=app.getAgNodeAt (x,y))==null)
          nbslaves=0;
        else 
          nbslaves=ag.getLeavesCount();
        // Example: maxslaves 10, previous cell 5, this cell 10, XSPACE 150 gives init 127.5 and
        // slope 0.85. At k=75 that is 191.
        init=255.0*prevnbslaves/maxslaves;
        slope=255.0*(nbslaves-prevnbslaves)/maxslaves/XSPACE;
        for (k=0; k<XSPACE; k++) {
          // Skip the first half of the segment before the first cell and the second half after the
          // last one, since those pixels lie outside the row.
          if ((x!=0 || (k>=XSPACE/2)) && (x!=DIMX || (k<XSPACE/2)))
          pix[x*XSPACE+k-XSPACE/2+((y+1)*YSPACE-YSPACE/2)*DIMX*XSPACE]=(byte)(init+slope*k);
        }
        prevnbslaves=nbslaves;
      }
    }
    // Second pass: for each column, ramp vertically between the centre-row values from the first
    // pass, starting from 0 above the first row and falling to 0 below the last.
    for (x=0; x<DIMX*XSPACE; x++) {
      for (y=0; y<=DIMY; y++) {
        if (y==0)
          init=0.0;
        else init=b2i(pix[x+(y*YSPACE-YSPACE/2)*DIMX*XSPACE]);
        if (y==DIMY)
          slope=1.0*(-init)/YSPACE;
        else slope=1.0*(b2i(pix[x+((y+1)*YSPACE-YSPACE/2)*DIMX*XSPACE])-init)/YSPACE;
        for (k=0; k<YSPACE; k++) {
          // Same half-segment clipping at the top and bottom edges.
          if ((y!=0 || (k>=YSPACE/2)) && (y!=DIMY || (k<YSPACE/2)))
          pix[x+(y*YSPACE+k-YSPACE/2)*DIMX*XSPACE]=(byte)(init+slope*k);
        }
      }        
    }  
    setCursor (Cursor.getDefaultCursor());   
    // Offset 0 and a scan width equal to the row width match the layout of pix.
    return createImage (new MemoryImageSource (DIMX*XSPACE,DIMY*YSPACE, cm, pix, 0, DIMX*XSPACE));
  }
  
  /**
   * Both repaint paths draw the whole off-screen image.
   */
  public void paint (Graphics g)
  {
    update (g);
  }
  
  public void update (Graphics g)
  { 
    tree=app.gridTree;  
    if (tree!=null)
    { 
      // makeImage also sets DIMX, DIMY and the cell sizes that all the drawing below uses.
      if (image==null)
        image=makeImage ();
        
      int imageWidth=image.getWidth (this);
      int imageHeight=image.getHeight (this);          
      
      // All drawing goes into this buffer first and is copied to the screen in one call at the
      // end.
      Image off_img=createImage (DIMX*XSPACE,DIMY*YSPACE);
      Graphics im_g=off_img.getGraphics();                    
      im_g.setColor (Color.black);
      im_g.drawImage (image, 0, 0,this);
      im_g.drawRect (0,0,imageWidth-1,imageHeight-1);
      
      if (app.selCluster!=null)
      {
        // The cluster's x and y attributes are cell coordinates. The frame is inset so it shows
        // inside the cell's borders.
        int x=Integer.decode (app.selCluster.getAttVal ("x")).intValue ();
        int y=Integer.decode (app.selCluster.getAttVal ("y")).intValue ();
        im_g.drawRect (x*XSPACE+1,y*YSPACE+1,XSPACE-3,YSPACE-3);
      }
      
      int x,y,textsize;
      // Smaller text for wider grids, e.g. DIMX 5 gives size 12.
      if (DIMX<=4)
        textsize=14;
      else if (DIMX<=6)
        textsize=12;
      else if (DIMX<=8)
        textsize=10;
      else textsize=9;
      Font boldFont= new Font ("Helvetica",Font.BOLD,textsize);
	 Font plainFont= new Font ("Helvetica",Font.PLAIN,textsize);   	 
      for (x=0;x<DIMX;x++)
      {
	 for (y=0;y<DIMY;y++)
	 {	    
	    XMLTree ag;
	    if ((ag=app.getAgNodeAt (x,y))!=null)
           {
               // Use the title, or when it is empty, app.oneName of the centerURL.
               String s=ag.getAttVal ("title");
		   if (s==null || s.equals (""))
		       s=app.oneName (ag.getAttVal ("centerURL"));
               
               // Bold marks nodes with an orig attribute two levels down. For a child that has
               // children, a grandchild needs orig equal to "1". For a child without children, any
               // orig value counts.
               boolean hasorig=false;
               XMLTree node1,node2;
               String satt;
               node1=ag.first_child;
               while (!hasorig && node1!=null)
               {
                  if (node1.first_child!=null)
                  {
                     node2=node1.first_child;
                     while (!hasorig && node2!=null)
                     {
                        if ((satt=node2.getAttVal ("orig"))!=null && satt.equals ("1"))
                           hasorig=true;
                        node2=node2.next_brother;
                     }
                  }
                  else
                  {
                     if ((satt=node1.getAttVal ("orig"))!=null)
                        hasorig=true;
                  }
                  node1=node1.next_brother;
               }
               if (hasorig)
                  im_g.setFont (boldFont);
               else
                  im_g.setFont (plainFont);
               FontMetrics met;
               met=im_g.getFontMetrics ();
		   // Fits when narrower than the cell less a 5-pixel margin. The text is centred
		   // horizontally, with its baseline set so the line sits about mid-cell.
		   if (met.stringWidth (s)<XSPACE-5) 
	            im_g.drawString (s,x*XSPACE+(XSPACE-met.stringWidth (s))/2,y*YSPACE + (YSPACE+met.getHeight())/2);             
               else
               {
                  // too wide: split the label over two lines
                  String s1="";
                  // Gather characters until the width limit, noting the last space, then cut the
                  // first line there. With no space found, or only one at index 0, the first line
                  // loses its last three characters to "..." and lastspace moves to the end of
                  // that word.
                  int i=0,lastspace=0;
                  while (met.stringWidth (s1)<XSPACE-5 && i<s.length())
                  {
                     if (s.charAt (i)==' ')
                        lastspace=i;
                     s1=s1+s.charAt (i);
                     i++;
                  }
                  if (lastspace!=0)                 
                     s1=s.substring (0,lastspace);
                  else
                  {
                     if (s1.length ()>3)
                        s1=s1.substring (0,s1.length()-3)+"...";
                     else   
                        s1=s1+"...";                     
                     while (lastspace<s.length() && s.charAt (lastspace)!=' ')
                        lastspace++;                     
                  }
                  // The second line starts after lastspace. It is the whole rest if it fits. If
                  // not, it is cut at its last space plus "...", or else three characters are
                  // dropped for "...". Otherwise it is empty and only the first line is drawn,
                  // centred.
                  String s2="";
                  i=lastspace+1;
                  int lastspace2=0;
                  while (met.stringWidth (s2)<XSPACE-5 && i<s.length())
                  {
                     if (s.charAt (i)==' ')
                        lastspace2=i;
                     s2=s2+s.charAt (i);
                     i++;
                  }
                  if (i==s.length())
                     s2=s.substring (lastspace+1);
                  else if (lastspace2>lastspace+1)
                     s2=s.substring (lastspace+1,lastspace2)+"...";   
                  else if (i>3 && i-3>lastspace+1)
                     s2=s.substring (lastspace+1,i-3)+"...";
                  else s2="";
                  if (s2.equals (""))
                  {
                     im_g.drawString (s1,x*XSPACE+(XSPACE-met.stringWidth (s1))/2,y*YSPACE + (YSPACE+met.getHeight())/2);             
                  }
                  else
                  {
                     // First baseline at the cell's middle, second one line height plus 3 pixels
                     // lower.
                     im_g.drawString (s1,x*XSPACE+(XSPACE-met.stringWidth (s1))/2,y*YSPACE + YSPACE/2);
                     im_g.drawString (s2,x*XSPACE+(XSPACE-met.stringWidth (s2))/2,y*YSPACE + YSPACE/2+met.getHeight ()+3);
                  }  
               }
	    }
	 } 
      } 
      im_g.dispose ();
                                                       
      g.drawImage (off_img,0,0,this); 
    }
  }
}
