/*
 * Tests for the sinus sketch. Mockito replaces Serial.list, JOptionPane and every Serial the
 * sketch constructs, so each opened port records its constructor arguments in opened and answers
 * reads from the received queue. The sketch is an anonymous subclass that counts exit() calls
 * instead of quitting. Tests that draw call window() first to run settings() and build a Java2D
 * surface. start() then runs setup() and waits for the sender's first message. The static mocks
 * belong to each test instance and are closed in close() after every test.
 */
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.lang.reflect.Method;
import java.util.*;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.*;
import org.mockito.*;

import processing.awt.PGraphicsJava2D;
import processing.core.PApplet;
import processing.serial.Serial;

/** Drives the sketch with mocked ports and dialogs; no test opens a real port. */
class SinusSimulaceTest {
    int exits;
    /**
     * One entry per constructed Serial, holding its constructor arguments in order (sketch, port
     * name, baud rate).
     */
    List<List<?>> opened = new ArrayList<>();
    LinkedList<String> received = new LinkedList<>();   // what the board sends back
    MockedStatic<Serial> list = mockStatic(Serial.class);
    MockedStatic<JOptionPane> dialogs = mockStatic(JOptionPane.class);
    MockedConstruction<Serial> ports = mockConstruction(Serial.class, (port, context) -> {
        opened.add(context.arguments());
        // available() reports the queue length, so the sketch sees data only while entries remain;
        // readString() removes one entry per call.
        when(port.available()).thenAnswer(i -> received.size());
        when(port.readString()).thenAnswer(i -> received.poll());
    });
    /**
     * Overriding exit() lets the failing port paths be counted across several calls within one
     * test.
     */
    Sinus_simulace sketch = new Sinus_simulace() {
        public void exit() { exits++; }
    };

    @AfterEach
    void close() {
        // A static mock stays active on its thread until closed, and a second mockStatic of the
        // same class would then fail, so all three are closed after each test.
        list.close();
        dialogs.close();
        ports.close();
    }

    /** Gives the sketch its settings() and the Java2D surface that its window would give it. */
    void window() throws Exception {
        // handleSettings is not public, so reflection is used; it runs the sketch's settings(),
        // which sets width and height (640 x 480 here).
        Method settings = PApplet.class.getDeclaredMethod("handleSettings");
        settings.setAccessible(true);
        settings.invoke(sketch);
        // No window is opened, so the drawing surface is built by hand at the size that settings()
        // chose.
        sketch.g = new PGraphicsJava2D();
        sketch.g.setParent(sketch);
        sketch.g.setSize(sketch.width, sketch.height);
    }

    /** settings() and setup() with these ports listed, up to the sender's first message. */
    Serial start(String... names) throws Exception {
        // Stubbed before setup() because setup() chooses its port from this list.
        list.when(Serial::list).thenReturn(names);
        window();
        sketch.setup();
        Serial port = ports.constructed().get(0);
        // The timeout lets the write arrive after setup() returns; 350.350 are the default motor
        // values.
        verify(port, timeout(2000)).write("//A350.350&");
        return port;
    }

    void draw() {
        // beginDraw and endDraw surround draw() as the sketch's frame loop would.
        sketch.g.beginDraw();
        sketch.draw();
        sketch.g.endDraw();
    }

    @Test
    void startOpensTheOnlyPortAndDrawsTheDefaults() throws Exception {
        Serial port = start("/dev/ttyACM0");
        assertEquals(List.of(640, 480), List.of(sketch.width, sketch.height));
        assertEquals(List.of(sketch, "/dev/ttyACM0", 115200), opened.get(0));
        verify(port).bufferUntil('\n');
        assertEquals("/dev/ttyACM0", sketch.nazevPortu);
        // With exactly one port listed, no dialog is needed.
        dialogs.verifyNoInteractions();
        assertEquals(37, sketch.yvalues.length);
        draw();
        assertEquals(List.of(350, 65, 350), List.of(sketch.hox, sketch.rychlost, sketch.hoy));

        try (MockedStatic<PApplet> applet = mockStatic(PApplet.class,
                i -> i.getMethod().getName().equals("main") ? null : i.callRealMethod())) {
            Sinus_simulace.main(new String[] {"--display=1"});
            applet.verify(() -> PApplet.main(new String[] {"Sinus_simulace", "--display=1"}));
        }
    }

    @Test
    void portDialogPicksByLetterAndEndsOnABadAnswer() {
        list.when(Serial::list).thenReturn(new String[] {"/dev/ttyACM0", "/dev/ttyACM1", "/dev/ttyUSB0"});
        // Answers in order: "b" picks the second port, "C" shows case is ignored, then Cancel
        // (null), empty and "d" (past three ports) each end the sketch.
        dialogs.when(() -> JOptionPane.showInputDialog(any())).thenReturn("b", "C", null, "", "d");
        sketch.try_ports();
        dialogs.verify(() -> JOptionPane.showInputDialog(
                "Which COM port is correct? (a,b,..):\na = /dev/ttyACM0,  b = /dev/ttyACM1,  c = /dev/ttyUSB0"));
        assertEquals("/dev/ttyACM1", sketch.nazevPortu);
        sketch.try_ports();
        assertEquals("/dev/ttyUSB0", opened.get(1).get(1));
        assertEquals(0, exits);

        for (int answer = 1; answer <= 3; answer++) {       // Cancel, empty, a letter past the list
            exits = 0;
            sketch.try_ports();
            assertTrue(exits > 0);
        }
        dialogs.verify(() -> JOptionPane.showMessageDialog(null,
                "COM port is not available (may\nbe in use by another program)"));  // the letter alone
        // No port is opened for any of the three bad answers.
        assertEquals(2, opened.size());

        exits = 0;
        list.when(Serial::list).thenReturn(new String[0]);
        sketch.try_ports();
        dialogs.verify(() -> JOptionPane.showMessageDialog(null, "Device is not connected to the PC"));
        assertEquals(1, exits);
    }

    @Test
    void startBoxStartsAndStopsTheClock() throws Exception {
        window();
        // This point lies inside the start box; update() must run before mousePressed() to
        // register it.
        sketch.mouseX = 540;
        sketch.mouseY = 165;
        sketch.update();
        sketch.mousePressed();
        assertEquals(1, sketch.start);

        // Starting at 59 s, exactly one tick across both calls rolls the clock over to 1 min 0 s.
        sketch.se = 59;
        sketch.currTimer = sketch.millis();
        sketch.casovac();
        sketch.casovac();                                   // the next second is not due yet
        assertEquals(List.of(1, 0), List.of(sketch.mi, sketch.se));
        sketch.se = 9;
        sketch.g.beginDraw();
        sketch.ukaz_cas();
        sketch.g.endDraw();
        // Single-digit seconds are shown zero-padded.
        assertEquals("09", sketch.dispSec);

        // A second press stops the clock and resets it to 0:00.
        sketch.mousePressed();
        assertEquals(List.of(0, 0, 0), List.of(sketch.start, sketch.mi, sketch.se));
        // x = 100 is outside the box, so this press changes nothing.
        sketch.mouseX = 100;
        sketch.update();
        sketch.mousePressed();
        assertEquals(0, sketch.start);
    }

    @Test
    void waveMovesOnAndItsCentreSetsTheMotor() throws Exception {
        start("/dev/ttyACM0");
        sketch.calcWave();
        // One calcWave() advances theta from 0 by 0.02; each point is 75·sin(theta + i·dx).
        assertEquals(0.02F, sketch.theta);
        for (int i = 0; i < 37; i++) {
            assertEquals(75 * Math.sin(0.02 + i * sketch.dx), sketch.yvalues[i], 0.01);
        }
        draw();
        // Index 18 is the middle of the 37 points.
        assertEquals(sketch.yvalues[18], sketch.val_y);
        sketch.start = 1;
        draw();
        // Example: val_y = 30.4 gives hoy = 350 − 60 = 290.
        assertEquals(350 - 2 * (int) sketch.val_y, sketch.hoy);
        assertNotEquals(350, sketch.hoy);
    }

    @Test
    void slidersEaseToTheMouseWithinTheirBars() throws Exception {
        start("/dev/ttyACM0");
        sketch.mousePressed = true;
        sketch.mouseX = 300;
        sketch.mouseY = 350;
        sketch.hs2.update();
        // The slider eases one sixteenth of the gap per update: from 192 towards 292 it moves
        // 100/16 = 6.25 px.
        assertEquals(192 + (292 - 192) / 16F, sketch.hs2.spos);

        drag(350, 639);                                     // past the right end
        assertEquals(334, sketch.hs2.spos, 1);
        // The bar at y = 250 sets rychlost (30 at its left end, 100 at its right), and the bar at
        // y = 350 sets hox (about 701 at its right end, 0 at its left).
        drag(250, 0);
        assertEquals(50, sketch.hs1.spos, 1);
        assertEquals(30, sketch.rychlost);
        assertEquals(701, sketch.hox, 2);                   // the easing stops within 1 px of the end
        drag(250, 639);
        drag(350, 0);
        assertEquals(100, sketch.rychlost);
        assertEquals(0, sketch.hox, 2);
    }

    /** Presses on the bar at this height, drags towards x for 100 frames and lets go. */
    void drag(int y, int x) {
        // The press starts at x = 200 so that it lands on the bar; 100 frames let the easing
        // settle before release.
        sketch.mouseX = 200;
        sketch.mouseY = y;
        sketch.mousePressed = true;
        draw();
        sketch.mouseX = x;
        for (int i = 0; i < 100; i++) draw();
        sketch.mousePressed = false;
        draw();
    }

    @Test
    void senderStreamsTheValuesAndPausesWhileStopped() throws Exception {
        Serial port = start("/dev/ttyACM0");
        Thread.sleep(1000);                                 // 50 + 500 ms a message while stopped
        // With the clock stopped, a second allows at most three messages.
        assertTrue(mockingDetails(port).getInvocations().stream()
                .filter(i -> i.getMethod().getName().equals("write")).count() <= 3);

        sketch.start = 1;
        // Polls up to 200 × 10 ms until the wave has moved.
        for (int i = 0; i < 200 && sketch.theta == 0; i++) Thread.sleep(10);
        draw();
        // The message format is "//A" + hox + "." + hoy + "&".
        verify(port, timeout(2000)).write("//A" + sketch.hox + "." + sketch.hoy + "&");
        assertNotEquals(350, sketch.hoy);
    }

    @Test
    void receiverKeepsTheLastChunk() throws Exception {
        start("/dev/ttyACM0");
        draw();
        assertEquals("no Data", sketch.rx);
        // All three queued chunks, including the null, are consumed in one frame, and rx keeps
        // "350&".
        received.addAll(Arrays.asList("//A350.", "350&", null));
        draw();
        assertEquals("350&", sketch.rx);
        assertTrue(received.isEmpty());
    }
}
