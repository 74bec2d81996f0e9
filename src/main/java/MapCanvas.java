/*
 * Shows a map image fetched over HTTP, lets the user pan it with the direction keys and change
 * zoom level, map type and scale, and opens the find and chat screens. The view state is shared
 * across methods: cornerX/cornerY place the current image in map-pixel coordinates, clipx/clipy
 * place the screen inside that image, and zl is the zoom level. The map-pixel coordinate at the
 * screen centre is clipx+width/2+cornerX (and likewise for y); multiplied by 2^zl, it feeds the
 * projection inverses that paint uses to print the position. Each network request runs on a new
 * thread while midlet.load is shown, and the thread switches the display back afterwards. A timer
 * task nudges clipx/clipy every 50 ms while a direction key is held.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import net.jscience.math.MathFP;

class MapCanvas extends Canvas implements CommandListener {
    Command cmdChat = new Command("Chat",Command.SCREEN,1);
    boolean flagChat = false;
    /**
     * Origin of the projected coordinate space: XToLon(offset) and YToLat(offset) both give 0
     * degrees.
     */
    int offset =  268435456/16;
    /**
     * Projected units per radian, used by the forward and inverse projections.
     */
    int radius = 5340354;
    /**
     * Fixed-point (MathFP) value; EarthCircumference below is 2*PI times it, also in fixed point.
     */
    long EarthRadius = MathFP.toFP(6378137);
    long EarthCircumference = MathFP.mul(MathFP.mul(MathFP.toFP(2),MathFP.PI),EarthRadius);
    List lstScale = new List("Select Scale:",List.IMPLICIT);
    Command cmdScale = new Command("Scale",Command.SCREEN,1);
    Command cmdFind = new Command("Find",Command.SCREEN,1);
    Command cmdScaleBack = new Command("Back",Command.BACK,1);
    Command  cmdMap = new Command("Map",Command.SCREEN,1);
    Command  cmdSat = new Command("Sat",Command.SCREEN,1);
    Command down = new Command(" + ", Command.SCREEN, 1);
    Command up = new Command(" - ", Command.SCREEN, 1);
    Command exit = new Command("Exit",Command.EXIT,1);
    mEarth_102 midlet;
    /**
     * Map image currently shown; it stays null until a login or image request succeeds, and paint
     * then draws only the crosshair and labels.
     */
    Image im = null;                                                 
    /**
     * Offset of the screen's top-left corner inside im; paint draws the image at (-clipx, -clipy),
     * so increasing clipx moves the view right.
     */
    int clipx = 0;
    int clipy = 0;
    /**
     * width/height are the full canvas size, while w/h are capped to 256 in the constructor and
     * sent as the requested image size.
     */
    int width = getWidth();
    int height = getHeight();
    int w = getWidth();
    int h = getHeight();
    /**
     * Current zoom level, kept within 0..16 by f_down and f_up; one map pixel spans 2^zl projected
     * units, so a larger zl is coarser.
     */
    int zl = 12;
                                                                  

    /**
     * Metres per map pixel at a latitude: cos(lat) * EarthCircumference / mapSize, where mapSize =
     * 256 * 2^(17-levelOfDetail); for level 12 that is 256*32 = 8192. The result is truncated to
     * an int.
     */
    int GroundResolution(long latitude, int levelOfDetail){
        long mapSize=MathFP.mul(MathFP.toFP(256),MathFP.toFP(1<<(17- levelOfDetail)));
        return (int)MathFP.toLong(MathFP.div(MathFP.mul(MathFP.cos(DegToRad(latitude)),EarthCircumference),mapSize));
        }

    public MapCanvas(mEarth_102 midlet) {
      this.midlet = midlet;
      keyHeld =0;
      // The image request is at most 256 pixels on each side, and the clip centres it on the
      // screen; on a 240x320 screen w=240 and h=256, so clipx=0 and clipy=128-160=-32, which draws
      // the image 32 pixels down.
      if (w>256) w = 256;
      if (h>256) h = 256;
      clipx = w/2 - width/2;
      clipy = h/2 - height/2;
      this.addCommand(cmdSat);
      this.addCommand(down);
      this.addCommand(up);
      this.addCommand(exit);
      this.addCommand(cmdFind);
      this.addCommand(cmdScale);
      this.addCommand(cmdChat);
      this.setCommandListener(this);
      lstScale.addCommand(cmdScaleBack);
      lstScale.setCommandListener(this);
      // Pan ticks start at once and repeat every 50 ms for the life of the canvas.
      timer=new Timer();
      panTask=new PanTimerTask(this);
      timer.schedule(panTask,0,50);
    }

    /**
     * Requests the login URL; when the "login" header is "true" it stores the session cookie and
     * image corner from headers, decodes the body as the first map image and shows the map. When
     * the header is "false" it shows a registration message on the load screen.
     */
    void getLogin(String url) throws IOException{ 
        HttpConnection c = null;
        InputStream is = null;
        try {
            c = (HttpConnection)Connector.open(url);
            c.setRequestMethod(HttpConnection.GET);
            // Reading the response code makes the request run before the headers are read.
            c.getResponseCode();
            String login=c.getHeaderField("login");
            if(login.equals("true")){
              String s1=c.getHeaderField("s1");
              String s2=c.getHeaderField("s2");
              String s3=c.getHeaderField("s3");
              String s4=c.getHeaderField("s4");
              cornerX=Integer.parseInt(c.getHeaderField("cornerX"));
              cornerY=Integer.parseInt(c.getHeaderField("cornerY"));
              // Session id is the concatenation of four header parts, and every later request puts
              // it into the URL.
              midlet.cookie=s1+s2+s3+s4;
              is = c.openInputStream();
              ByteArrayOutputStream ss = new ByteArrayOutputStream();
              int ch;
              while ((ch = is.read()) != -1) {
                    ss.write(ch);
              }
              byte[] bytes = ss.toByteArray();
              ss.close();
              // The map is set through midlet.mapcanvas, not this, so it lands on whichever canvas
              // the midlet shows.
              midlet.mapcanvas.im = Image.createImage(bytes, 0, bytes.length);
              midlet.display.setCurrent(midlet.mapcanvas);
            }
            if(login.equals("false")){
              midlet.load.delete(0);
              String mes="Your account ID:\n\n"+midlet.imei+"\n\n is not registred!\n\n For registration:\n\n http://mapservice.example";
              midlet.load.append(mes);
              midlet.load.addCommand(midlet.cmdExit);
              midlet.display.setCurrent(midlet.load);
            }
        }catch (Exception ex){
            // Item 0 of the load screen is replaced with the error text, and an exit command is
            // added.
            midlet.load.delete(0);
            midlet.load.append("Login failed:\n\n" + ex);
            midlet.load.addCommand(midlet.cmdExit);
        } finally {
            // Stream and connection are closed whether login succeeded, was refused or threw.
            if (is != null) {
                is.close();
                is = null;
            }
            if (c != null) {
                c.close();
                c = null;
            }
        }
    }

    /**
     * Downloads a map image, reads cornerX/cornerY from the response headers, and returns a
     * mutable copy of the decoded image.
     */
    Image getImage(String url) throws IOException {
        HttpConnection c = null;
        InputStream is = null;
        Image i = null;
        try {
            c = (HttpConnection)Connector.open(url);
            c.setRequestMethod(HttpConnection.GET);
            c.getResponseCode();
            is = c.openDataInputStream();
            ByteArrayOutputStream ss = new ByteArrayOutputStream();
            int ch;
            while ((ch = is.read()) != -1) {
                ss.write(ch);
            }
            byte[] bytes = ss.toByteArray();
            ss.close();
            i = Image.createImage(bytes, 0, bytes.length);
        } finally {
            // Corner headers are only read once an image has decoded with a positive width, so a
            // failed download leaves the previous corner in place.
            if(i != null && i.getWidth()>0) {
               cornerX=Integer.parseInt(c.getHeaderField("cornerX"));
               cornerY=Integer.parseInt(c.getHeaderField("cornerY"));
            }
            if (is != null) {
                is.close();
            }
            if (c != null) {
                c.close();
            }
        }
        // The decoded image is drawn onto a blank image of the same size created by
        // Image.createImage(w, h), which gives a mutable copy.
        Image img = Image.createImage(i.getWidth(),i.getHeight());
        img.getGraphics().drawImage(i,0,0,Graphics.TOP | Graphics.LEFT);     
        return img;
    }

    /**
     * Draws the image, a centre crosshair, the centre position in degrees, minutes and seconds
     * with hemisphere letters, and a 40-pixel scale bar.
     */
    protected void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);
        g.setClip(0, 0, width, height);
        g.setColor(0, 0, 0);
        // The image is shifted by the clip so the panned view appears at the screen origin.
        if (im!=null) g.drawImage(im, -clipx, -clipy, Graphics.TOP | Graphics.LEFT);
        g.drawLine( width/2, height/2-5, width/2, height/2+5);
        g.drawLine( width/2-5, height/2, width/2+5, height/2);
        g.setColor(255, 255, 255);
        g.fillRect(0, height-14, width, 14);
        g.setColor(0, 0, 0);
        // The centre's map-pixel coordinate is scaled by 2^zl into projected units before
        // inversion; at zl 12 a centre x of 1000 becomes 4096000.
        long lon=XToLon(MathFP.toFP((clipx+width/2+cornerX)*(1<<zl)));
        long lat=YToLat(MathFP.toFP((clipy+height/2+cornerY)*(1<<zl)));
        // Longitude is wrapped into -180..180 degrees, for example 190 becomes -170.
        if(lon>MathFP.toFP(180)) lon=lon-MathFP.toFP(360);
        if(lon<MathFP.toFP(-180)) lon=lon+MathFP.toFP(360);
        long time=MathFP.toFP(60);
        // manFP truncates toward zero, so for -12.5 degrees it gives -12, minutes are (-0.5)*60 =
        // -30, and the abs calls below print 12°30'0".
        long deglon=manFP(lon);
        long minlon=MathFP.mul(lon-deglon,time);
        long wholeminlon=manFP(minlon);
        long seclon=manFP(MathFP.mul(minlon-wholeminlon,time));
        String textlon=Integer.toString((int)MathFP.toLong(MathFP.abs(deglon)))+'\u00b0'+
                       Integer.toString((int)MathFP.toLong(MathFP.abs(wholeminlon)))+'\'';
        textlon=textlon+Integer.toString((int)MathFP.toLong(MathFP.abs(seclon)))+'"';
        long deglat=manFP(lat);
        long minlat=MathFP.mul(lat-deglat,time);
        long wholeminlat=manFP(minlat);
        long seclat=manFP(MathFP.mul(minlat-wholeminlat,time));
        String textlat=Integer.toString((int)MathFP.toLong(MathFP.abs(deglat)))+'\u00b0'+
                       Integer.toString((int)MathFP.toLong(MathFP.abs(wholeminlat)))+'\'';
        textlat=textlat+Integer.toString((int)MathFP.toLong(MathFP.abs(seclat)))+'"';
        g.setColor(255, 255, 255);
        g.fillRect(0, height-14, width, 14);
        g.setColor(0, 0, 0);
        // Exactly one of the four sign combinations matches, giving E/W from the longitude sign
        // and N/S from the latitude sign.
        if(lon>=MathFP.toFP(0)&&lat>=MathFP.toFP(0))
        g.drawString(textlon+"E"+" "+textlat+"N", 1, height-14, Graphics.TOP | Graphics.LEFT);
        if(lon<MathFP.toFP(0)&&lat>=MathFP.toFP(0))
        g.drawString(textlon+"W"+" "+textlat+"N", 1, height-14, Graphics.TOP | Graphics.LEFT);
        if(lon>=MathFP.toFP(0)&&lat<MathFP.toFP(0))
        g.drawString(textlon+"E"+" "+textlat+"S", 1, height-14, Graphics.TOP | Graphics.LEFT);
        if(lon<MathFP.toFP(0)&&lat<MathFP.toFP(0))
        g.drawString(textlon+"W"+" "+textlat+"S", 1, height-14, Graphics.TOP | Graphics.LEFT);
        // The bar is 40 pixels long, so its length in metres is 40 times the ground resolution at
        // the latitude of the bar's row (height-20).
        int sc=40*GroundResolution(YToLat(MathFP.toFP((clipy+height-20+cornerY)*(1<<zl))),zl);
        String scale=null;
        if(sc<1000) scale=Integer.toString(sc)+"m";
        // One decimal of kilometres by truncation: 1234 m gives "1.2km", while 850 m stays "850m".
        if(sc>=1000) scale=Integer.toString(sc/1000)+"."+Integer.toString((sc%1000)/100)+"km";
        g.drawLine(10,height-20,50,height-20);
        g.drawLine(10,height-20,10,height-23);
        g.drawLine(50,height-20,50,height-23);
        g.drawString(scale, 10, height-21, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Requests an image centred on map pixel (lon, lat) at the current zl and type, and then
     * recentres the clip on it. On failure the exception is swallowed, so im and the clip keep
     * their old values.
     */
    void f_fire(int lon,int lat) {
      String url= "http://mapservice.example/servlet/mEarth;jsessionid="+midlet.cookie+"?"+
                                                                    "type="+type+"&"+
                                                                    "width="+Integer.toString(w)+"&"+
                                                                    "height="+Integer.toString(h)+"&"+
                                                                    "zl="+Integer.toString(this.zl)+"&"+
                                                                    "lat="+Integer.toString(lat)+"&"+
                                                                    "lon="+Integer.toString(lon);
      try {
        this.im = getImage(url);
        // The new image is centred on the requested point, so the clip is reset to centre it on
        // the screen.
        clipx = w/2 - width/2;
        clipy = h/2 - height/2;
        this.repaint();
      } catch (Exception e) {}
    }

    /**
     * Zooms in by one level: the centre coordinates are doubled, because a pixel at zl-1 covers
     * half the projected units; pixel 1000 at zl 12 and pixel 2000 at zl 11 both give 4096000.
     */
    void f_down(int lon,int lat) {
      if(this.zl>=1){
        this.zl--;
        String url= "http://mapservice.example/servlet/mEarth;jsessionid="+midlet.cookie+"?"+
                                                                    "type="+type+"&"+
                                                                    "width="+Integer.toString(w)+"&"+
                                                                    "height="+Integer.toString(h)+"&"+
                                                                    "zl="+Integer.toString(this.zl)+"&"+
                                                                    "lat="+Integer.toString(2*lat)+"&"+
                                                                    "lon="+Integer.toString(2*lon);
        try {
          this.im = getImage(url);
          clipx = w/2 - width/2;
          clipy = h/2 - height/2;
          this.repaint();
          } catch (Exception e) {
            // zl is restored when the request fails, so the level stays consistent with the image
            // still shown.
            this.zl++;
          }
      }
    }

    /**
     * Zooms out by one level, halving the centre coordinates with integer division, so an odd
     * coordinate loses half a pixel (1001 becomes 500). The zl < 16 guard caps the level at 16.
     */
    void f_up(int lon,int lat) {
        if(this.zl<16){
          this.zl++;
          String url= "http://mapservice.example/servlet/mEarth;jsessionid="+midlet.cookie+"?"+
                                                                    "type="+type+"&"+
                                                                    "width="+Integer.toString(w)+"&"+
                                                                    "height="+Integer.toString(h)+"&"+
                                                                    "zl="+Integer.toString(this.zl)+"&"+
                                                                    "lat="+Integer.toString(lat/2)+"&"+
                                                                    "lon="+Integer.toString(lon/2);
            try {
                this.im = getImage(url);
                clipx = w/2 - width/2;
                clipy = h/2 - height/2;
                this.repaint();
              } catch (Exception e) {
                // Undoes the increment when the image could not be fetched.
                this.zl--;
              }
        }
    }

    /**
     * Requests type "r" at the current centre whatever the type field holds; the caller sets type
     * first, so later zooms keep the same type.
     */
    void f_r(int lon,int lat) {
        String url= "http://mapservice.example/servlet/mEarth;jsessionid="+midlet.cookie+"?"+
                                                                    "type=r&"+
                                                                    "width="+Integer.toString(w)+"&"+
                                                                    "height="+Integer.toString(h)+"&"+
                                                                    "zl="+Integer.toString(this.zl)+"&"+
                                                                    "lat="+Integer.toString(lat)+"&"+
                                                                    "lon="+Integer.toString(lon);
        try {
            this.im = getImage(url);
            clipx = w/2 - width/2;
            clipy = h/2 - height/2;
          this.repaint();
           } catch (Exception e) {}
    }

    /**
     * Requests type "a"; otherwise it works the same as f_r.
     */
    void f_a(int lon,int lat) {
        String url= "http://mapservice.example/servlet/mEarth;jsessionid="+midlet.cookie+"?"+
                                                                    "type=a&"+
                                                                    "width="+Integer.toString(w)+"&"+
                                                                    "height="+Integer.toString(h)+"&"+
                                                                    "zl="+Integer.toString(this.zl)+"&"+
                                                                    "lat="+Integer.toString(lat)+"&"+
                                                                    "lon="+Integer.toString(lon);
        try {
            this.im = getImage(url);
            clipx = w/2 - width/2;
            clipy = h/2 - height/2;
          this.repaint();
       } catch (Exception e) {}
    }

    /**
     * Dispatches every command from this canvas and from lstScale. Network work runs on new
     * threads, so the UI event thread only switches screens.
     */
    public void commandAction(Command c, Displayable d) {
     if(c == cmdChat){
      if(!flagChat){
         // First chat open: an empty message is sent, and the response is parsed into
         // midlet.mearthChat.
         final String url="http://mapservice.example/servlet/ChatServlet;jsessionid="+midlet.cookie+"?"+
                                                                                                                        "message="+
                                                                                                                        ""; 
         // Failures in the chat request are swallowed; only the stream and connection are closed.
         Thread t = new Thread(){
           public void run(){
              HttpConnection c = null;
              InputStream is = null;
              try {
                        c = (HttpConnection)Connector.open(url);
                        c.setRequestMethod(HttpConnection.GET);
                        c.getResponseCode();
                        is = c.openDataInputStream();
                        QDParser.parse(midlet.mearthChat,is);
                } catch (Exception ex){
                } finally {
                        try {
                                if (is != null) is.close();
                                if (c != null) c.close();
                        } catch (IOException ex) {}
                }
            }
         };
        t.start();
       midlet.display.setCurrent(chat.formChat);
      }
      if(flagChat){
          Thread thrd=new Thread(){
            public void run(){
              // The position sent is the centre of the current image (cornerX + w/2), not the
              // panned screen centre.
              int xO=cornerX+w/2;
              int yO=cornerY+h/2;
              String url="http://mapservice.example/servlet/refreshChaterServlet;jsessionid="+midlet.cookie+"?"+
                                                                                                                                                "&x="+Integer.toString(xO)+"&y="+Integer.toString(yO)+"&zl="+Integer.toString(zl);  
                      HttpConnection c = null;
                      InputStream is = null;
                      try {
                              c = (HttpConnection)Connector.open(url);
                              is = c.openInputStream();
                              QDParser.parse(midlet.mearthChat,is);
                      } catch (Exception ex){
                      } finally {
                              try {
                                      if (is != null) is.close();
                                      if (c != null) c.close();
                              } catch (IOException ex) {}
                      }
              }
            };
            thrd.start();
          // The user list and its parallel vector are emptied from the end, keeping their indices
          // aligned while the refresh thread fills them again.
          while (midlet.mearthChat.lstUsers.size()>0){
                 int i=midlet.mearthChat.lstUsers.size();
                 midlet.mearthChat.lstUsers.delete(i-1);
                 midlet.mearthChat.vectorUs.removeElementAt(i-1);
          }
         midlet.display.setCurrent(chat.formChat);
      }
    }
    // Builds one list entry per zoom level 0..16, so a selected index is directly the new zl; each
    // entry is the scale-bar length at the bar's current latitude.
    if(c==cmdScale){
      long lati=YToLat(MathFP.toFP((clipy+height-20+cornerY)*(1<<zl)));
      String scalest=null;
      for(int i=0;i<17;i++){
         int sc=40*GroundResolution(lati,i);
         if(sc<1000) scalest=Integer.toString(sc)+"m";
         if(sc>=1000) scalest=Integer.toString(sc/1000)+"."+Integer.toString((sc%1000)/100)+"km";
         // Levels 5, 8 and 12 are tagged with descriptive labels.
         if(i==5) scalest = scalest+" ,Street";
         if(i==8) scalest = scalest+" ,City";
         if(i==12) scalest = scalest+" ,Country";
         
         lstScale.append(scalest,null);
       }
      midlet.display.setCurrent(lstScale);
    }
    // The list is emptied on Back so the next Scale command does not append a second set of 17
    // entries.
    if(c==cmdScaleBack){
      while (lstScale.size()>0) lstScale.delete(lstScale.size()-1);
      midlet.display.setCurrent(this);
       }
    if(d==lstScale){
     if(c==List.SELECT_COMMAND){
        midlet.display.setCurrent(midlet.load);
        int prezl=zl;
        // The selected index becomes the new zoom level, because entries were appended in level
        // order.
        zl=lstScale.getSelectedIndex();
        int lat=0;
        int lon=0;
        // A coarser target level shifts the centre right by the level difference: going from zl 12
        // to 14, pixel 1000 becomes 250.
        if(zl-prezl>0){
             lon= (clipx+width/2+cornerX)>>(zl-prezl);
             lat= (clipy+height/2+cornerY)>>(zl-prezl);
          }
        // A finer or equal level shifts left, so 12 to 10 turns 1000 into 4000, and the same level
        // leaves it unchanged.
        if(zl-prezl<=0){
             lon= (clipx+width/2+cornerX)<<(-zl+prezl);
             lat= (clipy+height/2+cornerY)<<(-zl+prezl);
          }
      final int lat1=lat;
      final int lon1=lon;
          while (lstScale.size()>0) lstScale.delete(lstScale.size()-1);
          // f_fire sends the new zl with the converted centre, so the view stays on the same spot.
          Thread thrd=new Thread(){
          public void run(){
              try{
               f_fire(lon1,lat1);
               midlet.display.setCurrent(midlet.mapcanvas);
              }catch(Exception e){}
          }
         };
         thrd.start();
              }
          }
          if (c==this.cmdFind){
             midlet.display.setCurrent(midlet.mearthFind.formFind);
          }
       if (c==this.exit) {
            midlet.exitMIDlet();
          }
        // The centre is captured on the event thread as final locals, because the anonymous thread
        // can only read final locals.
        if (c==this.up) {
            midlet.display.setCurrent(midlet.load);
            final int lon=clipx+width/2+cornerX;
            final int lat=clipy+height/2+cornerY;
            Thread thrd= new Thread(){
                        public void run(){
                          f_up(lon,lat);
                          midlet.display.setCurrent(midlet.mapcanvas);
                        }
            };
            thrd.start();

        }
        // Same as up, but zooms in through f_down.
        if (c==this.down) {
            midlet.display.setCurrent(midlet.load);
            final int lon=(clipx+width/2+cornerX);
            final int lat=(clipy+height/2+cornerY);
            Thread thrd= new Thread(){
                        public void run(){
                          f_down(lon,lat);
                          midlet.display.setCurrent(midlet.mapcanvas);
                        }
            };
            thrd.start();
        }
        // The Map and Sat commands swap, so only the option not in use is offered.
        if (c==this.cmdMap) {
            midlet.display.setCurrent(midlet.load);
            this.removeCommand(cmdMap);
            this.addCommand(cmdSat);
            // Setting type here makes later fire, zoom and scale requests keep this map type.
            type="r";
            final int lon=(clipx+width/2+cornerX);
            final int lat=(clipy+height/2+cornerY);
            Thread thrd=new Thread(){
                        public void run(){
                          f_r(lon,lat);
                          midlet.display.setCurrent(midlet.mapcanvas);
                        }
            };
            thrd.start();
           }
        if (c==this.cmdSat) {
            midlet.display.setCurrent(midlet.load);
            this.removeCommand(cmdSat);
            this.addCommand(cmdMap);
            type="a";
            final int lon=(clipx+width/2)+cornerX;
            final int lat=(clipy+height/2)+cornerY;
            Thread thrd=new Thread(){
                        public void run(){
                          f_a(lon,lat);
                          midlet.display.setCurrent(midlet.mapcanvas);
                        }
            };
            thrd.start();
           }
    }

    /**
     * Releasing any key stops the timer-driven panning.
     */
    protected void keyReleased(int keyCode) {
    keyHeld = 0;
    }
    
    protected void keyPressed(int keyCode) {
      // The game action is stored for PanTimerTask, which reads it on each tick while keyHeld is
      // 1.
      action = this.getGameAction(keyCode);
    switch (this.getGameAction(keyCode)) {
        case DOWN:
            keyHeld = 1;
            break;
        case UP:
            keyHeld = 1;
            break;
        case LEFT:
            keyHeld = 1;
            break;
        case RIGHT:
            keyHeld = 1;
            break;
      // Fire reloads the image centred on the current view centre, which recentres the clip after
      // panning.
      case Canvas.FIRE:
              midlet.display.setCurrent(midlet.load);
                     final int lon=clipx + width/2+cornerX;
                        final int lat=clipy + height/2+cornerY;
                        Thread thrd=new Thread(){
                                    public void run(){
                                      f_fire(lon,lat);
                                      midlet.display.setCurrent(midlet.mapcanvas);
                                    }
                        };
                        thrd.start();
            break;
            }
    }
    
      /**
       * Fixed-point conversion: degrees times PI/180.
       */
      long DegToRad(long deg) {
         long result = MathFP.mul(deg,MathFP.div(MathFP.PI,MathFP.toFP(180)));
         return result;
      }
      
      long RadToDeg(long rad) {
         long result = MathFP.mul(rad,MathFP.div(MathFP.toFP(180),MathFP.PI));
         return result;
      }

      /**
       * Forward Mercator x: offset + radius * longitude in radians; XToLon is its inverse.
       */
      long LonToX(long lon) {
         long xres=MathFP.toFP(offset) + MathFP.mul(MathFP.toFP(radius),DegToRad(lon));
        return xres;
      }
      
      /**
       * Forward Mercator y: offset - (radius/2) * ln((1+sin lat)/(1-sin lat)), so y decreases
       * northward; YToLat is its inverse.
       */
      long LatToY(long lat) {
         long xx = MathFP.div(MathFP.toFP(1)+MathFP.sin(DegToRad(lat)),MathFP.toFP(1)-MathFP.sin(DegToRad(lat)));
         long yres= MathFP.toFP(offset) - MathFP.mul(MathFP.div(MathFP.toFP(radius),MathFP.toFP(2)),MathFP.log(xx));
       return yres;
      }
      
      long XToLon(long x) {
        long xx=RadToDeg(MathFP.div(x-MathFP.toFP(offset),MathFP.toFP(radius)));
        return xx;
      }
      
      /**
       * Inverse Mercator: latitude = 90° - 2*atan(exp((y-offset)/radius)), so y = offset gives 0
       * degrees.
       */
      long YToLat(long y) {
         long yy=RadToDeg(MathFP.div(MathFP.PI,MathFP.toFP(2))-MathFP.mul(MathFP.toFP(2),MathFP.atan(MathFP.exp(MathFP.div(y-MathFP.toFP(offset),MathFP.toFP(radius))))));
        return yy;
      }

      /**
       * Truncates a fixed-point number toward zero by cutting its decimal string at the '.', so it
       * expects MathFP.toString to contain one.
       */
      long manFP(long num){
          String s=MathFP.toString(num);
          String delS=s.substring(0,s.indexOf('.'));
          long delL=MathFP.toFP(delS);
        return delL;
      }
      
      
        /**
         * Timer task that pans the view by one pixel per tick in the held direction and repaints;
         * it changes the canvas fields from the timer thread.
         */
        static class PanTimerTask extends TimerTask {
  private final MapCanvas canvas;

  PanTimerTask(MapCanvas canvas) {
   this.canvas = canvas;
  }

  /**
   * Does nothing unless keyHeld is 1, so the view is still between key presses.
   */
  public final void run() {
   if (canvas.keyHeld == 1)
   {
     switch (canvas.action) {
       case Canvas.UP:
        canvas.clipy = canvas.clipy - 1;
        break;
       case Canvas.LEFT:
        canvas.clipx = canvas.clipx - 1;
        break;
       case Canvas.RIGHT:
        canvas.clipx = canvas.clipx + 1;
        break;
       case Canvas.DOWN:
        canvas.clipy = canvas.clipy + 1;
        break;
       default:
        break;
    }
     canvas.repaint();
   }
 }
 } 
      Timer timer;
      PanTimerTask panTask;
      int action;
      int keyHeld;
      /**
       * Map-pixel position of the current image's top-left corner, taken from the cornerX/cornerY
       * response headers.
       */
      int cornerX;
      int cornerY;
      /**
       * Map type sent with requests, "r" or "a"; the Map and Sat commands switch it.
       */
      String  type="r";
}
