import javax.swing.JOptionPane;

import processing.core.PApplet;
import processing.serial.Serial;

/**
 * Sketch that animates a sine wave, maps two sliders and the wave to servo and motor values, and
 * streams them over a serial port from a background thread.
 */
public class Sinus_simulace extends PApplet {

    float val_x, val_y;

    float theta = 0.0F;
    float amplitude = 75.0F;
    float period = 200.0F;
    float dx;
    float[] yvalues;

    int rectX = 500;
    int rectY = 150; 
    int rectSize_x = 80, rectSize_y = 30;

    int currTimer = millis() + 1000;    // timer
    int mi = 0, se = 0, start = 0; 

    int hodnota_x = 350, hodnota_y = 350; // vychozi hodnoty Dec: 350, Hex: 0x015e

    int hox,hoy;           // = hodnoty udane srbkem pro zobrazeni

    int rychlost = 50;

    int xspacing = 8;   // how far apart should each horizontal location be spaced? 8 px
    int w = 300;        // Width of entire wave 300px

    String s;                     // zprava v ASCII
    String rx = "no Data";        // registrace prijaté zpravy v IDLE navratova hodnota

    boolean rectOver = false;

    String nazevPortu;      // nazev portu v CMD

    //  nastavni promenne kontroly - textu
    String dispSec = "";    // konverze inc sec
    final boolean debug = true;

    HScrollbar hs1, hs2;    // serva1 nastaveni machrosti
    Serial myPort;          // zacatek komunikace

    // NASTAVENI VELIKOSTI OKNA
    public void settings() {  
        // Width 640 also sets the width/2 offset used in the slider formulas.
        size(640,480); 
    }

    public void setup() {
        // 2π / 200 * 8 ≈ 0.251 rad between points. With w = 300 that gives 37 points.
        dx = (TWO_PI / period) * xspacing;
        yvalues = new float[w/xspacing];
        noStroke();
        hs1 = new HScrollbar(50, 250, 300, 16, 16);     // ( x pozice, y pozice, sirka, vyska, tuhost posunu slideru)
        hs2 = new HScrollbar(50, 350, 300, 16, 16);
        try_ports();
        // Processing looks up the method by this name, so renaming outcomming stops the sender
        // without a compile error.
        thread("outcomming");        // spusteni paraleního vlákna           
    }

    public void draw() { 
        background(255);
        // The clock advances only while started. Clicking Start again zeroes it in mousePressed.
        if (start == 1) casovac();
        update();
        renderWave();
        ukaz_cas();

        float slider1Pos;
        float slider2Pos;           
        slider2Pos = hs2.getPos()-width/2;
        slider1Pos = hs1.getPos()-width/2;
        // Servo value from slider 2, range about 0..701. Example: the knob starts at 192, getPos
        // gives 202.8, minus 320 is -117.2, and (149.8 * 2.34) truncates to 350, which is the
        // default.
        hox = hodnota_x = PApplet.parseInt((slider2Pos + 267) * 2.34F);
        // While started, the centre wave sample (within ±75) becomes 200..500, with 350 at the
        // axis; stopped, it is 350, as the sender sends. val_y is truncated before doubling, so
        // only even values occur.
        hoy = hodnota_y = (start == 1) ? 350 - PApplet.parseInt(val_y)*2 : 350;
        // Speed from slider 1 runs from 30 to 100 ms. The knob's starting position gives 149.8 /
        // 4.25 = 35.2, so rychlost is 65.
        rychlost = PApplet.parseInt((slider1Pos + 267)/4.25F) +30; 
        hs1.update();
        hs2.update();
        hs1.display();
        hs2.display();

        // Drains all pending input each frame; rx keeps only the last chunk read.
        while (myPort.available() > 0) { 
            String inBuffer = myPort.readString(); 
            if (inBuffer != null) { 
                rx = inBuffer;
            }
         }
        
        // osova
        stroke(255, 0, 0);
        noFill();
        rect(50, 10, 290, 180);
        line(50,100,340,100);
        line(196, 10, 196, 190);
        
        fill(153);
        rect(rectX, rectY, rectSize_x, rectSize_y);     // START
        fill(0, 255, 0);
        rect(rectX, rectY+50, rectSize_x, rectSize_y);     // COM PORT nazev
        
        //  TEXT 
        textSize(12);   
        fill(0, 0, 255);
        text("0",40,105);
        text("y", 40, 15);
        text("x", 340, 205);
        text(hoy, 550, 80);
        text(hox, 550, 60);
        text(rx, 450, 40); // data registr text
        text(s, 500, 100); // data string
        fill(50);
        text("hodnota nastaveni motoru:", 370, 80);
        text("hodnota nastaveni serva:", 370, 60);
        text("Serial RX:",370,40);
        text("ASCII string:", 370, 100);

        textSize(16);
        text("Start", rectX + 20, rectY + 15);
        text(nazevPortu, rectX + 20, rectY + 65);

        text("Rychlost simulace:", 50, 235);
        text(rychlost, 200,235);
        text("Natoceni servomotoru:", 50, 335);
    }

    public void try_ports() {
        String COMlist = "";
        try {
            printArray(Serial.list());
            int i = Serial.list().length;
            int j = 0;
            if (i != 0) {
                if (i >= 2) {
                    for (j = 0; j < i; ) {                     // vypis jmena vsech dostupnych portu
                        // Ports are labelled 'a', 'b', ... in list order.
                        COMlist += PApplet.parseChar(j+97) + " = " + Serial.list()[j];
                        if (++j < i) COMlist += ",  ";
                    }
                    String COMx = JOptionPane.showInputDialog("Which COM port is correct? (a,b,..):\n"+COMlist);
                    // exit() only ends the program after setup(), so return here.
                    if (COMx == null) { exit(); return; }
                    if (COMx.isEmpty()) { exit(); return; }
                    // Maps the first letter typed to a 1-based index: 'a' gives 1, which selects
                    // Serial.list()[0].
                    i = COMx.toLowerCase().charAt(0) - 97 + 1;
                }
                // With exactly one port no dialog is shown and i stays 1.
                String portName = Serial.list()[i-1];           //      txt.check com port vstupujici do funkce
                println(portName);
                nazevPortu = portName;                          // string pro vypis portu do okna
                myPort = new Serial(this, portName, 115200);  
                // The buffer is cut at byte 10 (newline).
                myPort.bufferUntil('\n');                       // !!-->> normálně 10 
            }   
            else { 
                JOptionPane.showMessageDialog(frame, "Device is not connected to the PC");
                exit();
            }
        }
        catch (Exception e) { 
            JOptionPane.showMessageDialog(frame, "COM port is not available (may\nbe in use by another program)");
            println("Error:", e);
            exit();
        }
    }

    // class for horizontal scroll bar

    class HScrollbar {
        int swidth, sheight;    // width and height of bar
        float xpos, ypos;       // x and y position of bar
        float spos, newspos;    // x position of slider
        float sposMin, sposMax; // max and min values of slider
        int loose;              // how loose/heavy
        boolean over;           // is the mouse over the slider?
        boolean locked;
        float ratio;

        HScrollbar (float xp, float yp, int sw, int sh, int l) {
            swidth = sw;
            sheight = sh;
            int widthtoheight = sw - sh;
            // 300 / 284 ≈ 1.056, so getPos spans about 52.8..352.8 for knob positions 50..334.
            ratio = (float)sw / (float)widthtoheight;
            xpos = xp;
            // ypos is the top edge, so yp is the bar's vertical centre.
            ypos = yp-sheight/2;
            spos = xpos + swidth/2 - sheight/2;
            newspos = spos;
            sposMin = xpos;
            sposMax = xpos + swidth - sheight;
            loose = l;
        }

        public void update() {
            if (overEvent()) {
                over = true;
            }
            else over = false;
            if (mousePressed && over) {
                locked = true;
            }
            if (!mousePressed) {
                locked = false;
            }
            if (locked) {
                newspos = constrain(mouseX-sheight/2, sposMin, sposMax);
            }
            if (abs(newspos - spos) > 1) {
                // Easing: each frame covers 1/loose of the remaining gap and stops once within 1
                // px.
                spos = spos + (newspos-spos)/loose;
            }
        }

        public float constrain(float val, float minv, float maxv) {
            return min(max(val, minv), maxv);
        }

        public boolean overEvent() {
            if (mouseX > xpos && mouseX < xpos+swidth && mouseY > ypos && mouseY < ypos+sheight) {
                return true;
            } else {
                return false;
            }
        }

        public void display() {
            noStroke();
            fill(204);
            rect(xpos, ypos, swidth, sheight);
            if (over || locked) {
                fill(0, 0, 0);
            } 
            else {
                fill(102, 102, 102);
            }
            rect(spos, ypos, sheight, sheight);
        }

        public float getPos() {
            // Convert spos to be values between
            // 0 and the total width of the scrollbar
            return spos * ratio;
        }
    }

    //***********************************************************************************
    // VLNA
    public void calcWave() {
        // Increment theta (try different values for 'angular velocity' here)
        
        //************** chod vlny!!!
        theta += 0.02F;
        // For every x value, calculate a y value with sine function
        float x = theta;
        for (int i = 0; i < yvalues.length; i++) {
            yvalues[i] = sin(x)*amplitude;
            x+=dx;
        } 
    }

    public void renderWave() {
        noStroke();
        fill(0);
       

        // A simple way to draw the wave with an ellipse at each location
        for (int x = 0; x < yvalues.length; x++) {
            ellipse((x*xspacing)+50, 100+yvalues[x], 5, 5);
        }
        fill(0, 0, 255);
     
    ///********** ZAKLAD
        val_y = yvalues[yvalues.length/2]; // zaklad
        ellipse(196,val_y+100,8,8);
    }

    public void outcomming() {       
        while (true) {
            // volba start
            
            if (start == 1) 
                {
                // The wave advances only here, so its speed follows rychlost, not the frame rate.
                calcWave(); 
        
                }
            else hodnota_y = 350;
            // Message format is "//A<x>.<y>&", for example "//A350.350&".
            s = "//A"+hodnota_x+"."+ hodnota_y+"&";  // vysílaná zpráva
            myPort.write(s);
            // This adds an extra 500 ms pause whenever hodnota_y is 349..351: near each zero
            // crossing, and on every pass while stopped.
            if( (hodnota_y < 352)&&(hodnota_y > 348) )
            delay(500);
            delay(rychlost);
        }
    }

    public void casovac() {     // FUNKCE INKREMENTUJICI SEKUNDY A MINUTY
        if (millis() >= currTimer) {
            currTimer = millis() + 1000;
            se++;
                    if (se == 60) {
                        se = 0;
                        mi++;
                    }
        }
    }

    public void ukaz_cas() {
        stroke(100);
        noFill();
        rect(400, 250, 200, 75);
        fill(0);
        // Zero-pads seconds so 5 shows as "0:05".
        if (se <= 9) {
            dispSec = "0" + se;
        } else {
            dispSec = "" + se;
        }
        textSize(60);
        text(mi + ":" + dispSec, 450, 300);
    }

    public void update() {
        if (overRect(rectX, rectY, rectSize_x, rectSize_y)) {
            rectOver = true;
        } else {
            rectOver = false;
        }

    }

    public void mousePressed() {
        if (rectOver) {
            if (start == 1) {
                mi = 0;
                se = 0;
                dispSec = "";
                start = 0;
                // reset
            } 
            else {
                // The first second is counted 100 ms after Start, not a full second later.
                currTimer = millis() + 100;
                start = 1;
                // start
                
            }
        }
    }

    public boolean overRect(int xm, int ym, int width, int height) {
        if (mouseX >= xm && mouseX <= xm+width && mouseY >= ym && mouseY <= ym+height) {
            return true;
        } 
        else {
            return false;
        }
    }

    public static void main(String[] passedArgs) {
        String[] appletArgs = {"Sinus_simulace"};
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }
}
