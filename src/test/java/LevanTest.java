/*
 * Exercises the Levan_ plugin as a user would, inside a headless-windowed ImageJ: startAndOpen
 * runs the plugin once and opens a blank 200x200 8-bit image through its Open button, and the
 * static levan, imp and canvas are then shared by every test. Before each test, emptyList clears
 * the arms, the list items and the image selection. Tests press buttons, send mouse, key and list
 * events, and then check the arm list, the results table and the pixels. A modal dialog blocks
 * whichever thread shows it, so dialog runs the action on a second thread, reads the message and
 * presses the chosen answer.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.Undo;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.gui.MultiLineLabel;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.Toolbar;
import ij.text.TextPanel;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.List;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives Levan_ inside ImageJ as its Plugins menu starts it; needs a display (xvfb-run). */
public class LevanTest {
	/**
	 * Component 0 of the plugin is its list and component 1 holds its buttons, as
	 * startShowsListAndButtons checks.
	 */
	static Levan_ levan;
	/**
	 * Every test's canvas events and pixel checks act on this image.
	 */
	static ImagePlus imp;
	static ImageCanvas canvas;

	@BeforeClass
	public static void startAndOpen() throws Exception {
		// ImageJ must exist before runPlugIn, and NO_SHOW keeps its main window hidden.
		new ImageJ(ImageJ.NO_SHOW);
		levan = (Levan_)IJ.runPlugIn("Levan_", "");
		File file = File.createTempFile("arms", ".tif");
		// All pixels start black, so anything Draw paints reads as nonzero and an undo brings the
		// maximum back to 0.
		IJ.saveAsTiff(IJ.createImage("arms", "8-bit black", 200, 200, 1), file.getPath());
		open(file);
		imp = IJ.getImage();
		canvas = imp.getCanvas();
		// The title confirms that Open loaded the temp file and not some other image.
		assertEquals(file.getName(), imp.getTitle());
	}

	/** Presses Open, as if the user had chosen file in the dialog. */
	static void open(File file) throws Exception {
		Thread open = new Thread(() -> {
			// The thread's name begins with Run$_ so that ImageJ hands these macro options to the
			// dialog run on it, which then takes the path without showing a file chooser.
			Macro.setOptions(Thread.currentThread(), "open=["+file.getPath()+"]");
			press("Open");
		}, "Run$_open");
		open.start();
		// Joining makes sure the image is open before the caller goes on.
		open.join();
	}

	@Before
	public void emptyList() {
		// The ROI list and the shown items are cleared together so their indexes stay in step, and
		// the selection is dropped so it cannot become the next test's arm.
		levan.getRois().clear();
		levan.getList().removeAll();
		imp.deleteRoi();
	}

	static void press(String label) {
		// Every button with a matching label is pressed; an unknown label presses nothing.
		for (Component c : ((Container)levan.getComponent(1)).getComponents()) {
			Button b = (Button)c;
			if (b.getLabel().equals(label))
				b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
		}
	}

	/** Runs action on another thread; returns the text of the modal dialog it shows, after pressing answer there. */
	static String dialog(String answer, Runnable action) throws Exception {
		// The action runs off the test thread because a modal dialog blocks its caller until it is
		// dismissed.
		Thread t = new Thread(action);
		t.start();
		String text = null;
		// Polls every 50 ms until a showing dialog yields its text or the action ends; with no
		// dialog the result is null.
		while (t.isAlive() && text==null) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing())
					text = read((Container)w, answer);
			Thread.sleep(50);
		}
		// Waits at most 10 seconds for the action to finish after the answer is pressed.
		t.join(10000);
		return text;
	}

	/**
	 * Searches nested containers depth first; a button is matched on its trimmed label, so padded
	 * labels still match.
	 */
	static String read(Container c, String answer) throws Exception {
		String text = null;
		for (Component k : c.getComponents()) {
			if (k instanceof MultiLineLabel) {
				// MultiLineLabel keeps its text in a private lines array, read here by reflection
				// and joined with newlines.
				Field lines = MultiLineLabel.class.getDeclaredField("lines");
				lines.setAccessible(true);
				text = String.join("\n", (String[])lines.get(k));
			} else if (k instanceof Button && ((Button)k).getLabel().trim().equals(answer))
				k.dispatchEvent(new ActionEvent(k, ActionEvent.ACTION_PERFORMED, answer));
			else if (k instanceof Container) {
				String inner = read((Container)k, answer);
				if (inner!=null)
					text = inner;
			}
		}
		return text;
	}

	static void release(int x, int y) {
		// On its own, a release marks where the user last clicked.
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static void drag(int x1, int y1, int x2, int y2) {
		// Press, one drag to the end point and release make a whole drag gesture.
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, x2, y2, 1, false, MouseEvent.BUTTON1));
		release(x2, y2);
	}

	/**
	 * Arm i is a horizontal line from x 10 at y 10+10*i; for example, addArms(30, 50) gives
	 * (10,10)-(40,10) and (10,20)-(60,20).
	 */
	static void addArms(int... lengths) {
		for (int i=0; i<lengths.length; i++)
			levan.addRoi(new Line(10, 10+10*i, 10+lengths[i], 10+10*i));
	}

	@Test
	public void startShowsListAndButtons() {
		assertTrue(levan.isShowing());
		assertSame(levan.getList(), levan.getComponent(0));
		String labels = "";
		for (Component c : ((Container)levan.getComponent(1)).getComponents())
			labels += ((Button)c).getLabel()+" ";
		assertEquals("Open Add Delete Classify Draw ", labels);
	}

	@Test
	public void straightLineToolAddsOnMouseRelease() throws Exception {
		IJ.setTool(Toolbar.LINE);
		drag(20, 30, 80, 30);
		assertEquals(Arrays.asList("1"), Arrays.asList(levan.getList().getItems()));
		assertEquals(60, levan.getRois().get(0).getLength(), 0.01);
		Thread.sleep(300); // a quicker press would pick the arm from the list's overlay instead
		drag(80, 30, 80, 60); // dragging the end handle edits arm 1 and adds no arm
		assertEquals(1, levan.getList().getItemCount());
		// Moving the end from (80,30) to (80,60) gives sqrt(60*60+30*30) = 67.08.
		assertEquals(67.08, levan.getRois().get(0).getLength(), 0.01);
		drag(40, 60, 40, 60); // a click: no selection, so a zero-length arm there
		Line click = (Line)levan.getRois().get(1);
		assertEquals(40, click.x1d, 0.01);
		assertEquals(60, click.y1d, 0.01);
		assertEquals(0, click.getLength(), 0.01);
		imp.setRoi(new Roi(10, 10, 20, 20));
		// A rectangle selection on release raises this message and adds nothing, so the count
		// stays 2.
		assertEquals("It's necessary a Line Selection.", dialog("OK", () -> release(15, 15)));
		assertEquals(2, levan.getList().getItemCount());
	}

	@Test
	public void openingNoNewImageKeepsOneArmPerClick() throws Exception {
		File text = File.createTempFile("notes", ".txt");
		// The text file opens in a window of its own, which is disposed so the image is current
		// again.
		open(text); // the image stays current, as when the dialog is cancelled
		WindowManager.getWindow(text.getName()).dispose();
		IJ.setTool(Toolbar.LINE);
		drag(40, 60, 40, 60);
		assertEquals(1, levan.getRois().size());
	}

	@Test
	public void addAndDrawBeforeOpenSayThereIsNoImage() throws Exception {
		// This instance never had Open pressed, so both buttons meet no image.
		Levan_ unopened = new Levan_();
		for (String label : new String[] {"Add", "Draw"})
			assertEquals("There are no images open", dialog("OK", () -> unopened.actionPerformed(new ActionEvent(unopened, ActionEvent.ACTION_PERFORMED, label))));
		unopened.close();
	}

	@Test
	public void segmentedLineToolAddsWithAddOrU() throws Exception {
		IJ.setTool(Toolbar.POLYLINE);
		// The path (10,10)-(40,10)-(40,50) measures 30+40 = 70, and the second Add leaves one arm.
		imp.setRoi(new PolygonRoi(new float[] {10, 40, 40}, new float[] {10, 10, 50}, Roi.POLYLINE));
		press("Add");
		press("Add");
		assertEquals(1, levan.getRois().size());
		assertEquals(70, levan.getRois().get(0).getLength(), 0.01);
		imp.setRoi(new PolygonRoi(new float[] {60, 90}, new float[] {60, 60}, Roi.POLYLINE));
		// The u key adds the selection just as Add does.
		canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_U, 'u'));
		assertEquals(Arrays.asList("1", "2"), Arrays.asList(levan.getList().getItems()));
		imp.deleteRoi();
		release(70, 80); // no selection: Add takes a zero-length arm at the last click
		press("Add");
		Line click = (Line)levan.getRois().get(2);
		assertEquals(70, click.x1d, 0.01);
		assertEquals(80, click.y1d, 0.01);
		IJ.setTool(Toolbar.RECTANGLE);
		// With a non-line tool, Add shows this message and adds no arm.
		assertEquals("It's necessary a Segmented Line Selection.", dialog("OK", () -> press("Add")));
		assertEquals(3, levan.getRois().size());
	}

	@Test
	public void selectingAnItemSelectsItsArm() {
		addArms(30, 50, 40);
		List list = levan.getList();
		list.select(0);
		list.select(2);
		// Two items are selected, but after the event for item 2 only that item stays selected and
		// its ROI becomes the image's selection.
		list.dispatchEvent(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, 2, ItemEvent.SELECTED));
		assertSame(levan.getRois().get(2), imp.getRoi());
		assertArrayEquals(new int[] {2}, list.getSelectedIndexes());
	}

	@Test
	public void deleteRemovesSelectedOrAllItems() throws Exception {
		addArms(30, 50, 40);
		Roi middle = levan.getRois().get(1);
		levan.getList().select(0);
		levan.getList().select(2);
		press("Delete");
		// Deleting items 0 and 2 leaves the middle arm, and the list is renumbered to "1".
		assertEquals(Arrays.asList(middle), levan.getRois());
		assertEquals(Arrays.asList("1"), Arrays.asList(levan.getList().getItems()));
		levan.getList().deselect(0);
		// With nothing selected, Delete asks before clearing everything, and No keeps the list.
		assertEquals("Delete all items on the list?", dialog("No", () -> press("Delete")));
		assertEquals(1, levan.getList().getItemCount());
		assertEquals("Delete all items on the list?", dialog("Yes", () -> press("Delete")));
		assertEquals(0, levan.getRois().size());
		assertEquals(0, levan.getList().getItemCount());
		assertEquals("The list is empty", dialog("OK", () -> press("Delete")));
	}

	@Test
	public void classifyWritesPairsLongestFirst() throws Exception {
		// Arms pair in order as (30,50) and (40,80) out of a total of 200, which gives p 15 and q
		// 25 (A.R. 1.67) and p 20 and q 40 (A.R. 2.00); the rows are sorted by total, largest
		// first.
		addArms(30, 50, 40, 80);
		press("Classify");
		TextPanel results = IJ.getTextPanel();
		assertEquals("N\tp\tq\tTotal\tA.R.\tMorphology", results.getColumnHeadings());
		assertEquals(2, results.getLineCount());
		assertEquals("[3,4]\t20.00\t40.00\t60.00\t2.00\tSubmetacentric(sm)", results.getLine(0));
		assertEquals("[1,2]\t15.00\t25.00\t40.00\t1.67\tMetacentric(m)", results.getLine(1));
		emptyList();
		addArms(50, 30); // the longer arm first: p and q swap, and so does the name
		press("Classify");
		// With 50 and 30 out of a total of 80, p is 30/80 = 37.50 and q is 62.50.
		assertEquals("[2,1]\t37.50\t62.50\t100.00\t1.67\tMetacentric(m)", results.getLine(0));
		addArms(20);
		// An odd number of arms cannot be paired, so Classify refuses.
		assertEquals("It's necessary an even number of arms.", dialog("OK", () -> press("Classify")));
	}

	@Test
	public void drawPaintsArmsAndNumbersAndUndoes() {
		addArms(60);
		press("Draw");
		// The pixel at (15,10) lies on the arm, while (40,0) lies off it, above the line.
		assertTrue(imp.getProcessor().getPixel(15, 10)>0);
		assertTrue(imp.getProcessor().getPixel(40, 0)>0);
		Undo.undo();
		// The undo restores the black image, so the maximum is back to 0.
		assertEquals(0, imp.getProcessor().getStatistics().max, 0);
	}

	@Test
	public void morphologyRules() {
		// The arm ratio bands here are below 1 invalid, 1.7 metacentric, 3 submetacentric, 7
		// subtelocentric and above 7 telocentric; a zero p arm falls in the telocentric band.
		assertEquals("Invalid value", levan.getARMorphology(0.99));
		assertEquals("Metacentric(m)", levan.getARMorphology(1.7));
		assertEquals("Submetacentric(sm)", levan.getARMorphology(3));
		assertEquals("Subtelocentric(st)", levan.getARMorphology(7));
		assertEquals("Telocentric(t)", levan.getARMorphology(7.01));
		assertEquals("Telocentric(t)", levan.getARMorphology(levan.getArmRatio(0, 5)));
		// The centromeric index is p/(p+q), so 1/(1+3) = 0.25.
		assertEquals(0.25, levan.getCentromericIndex(1, 3), 1e-9);
		assertEquals("Metacentric(m)", levan.getICMorphology(0.38));
		// At 0.375 the index already falls in the submetacentric band, while 0.38 is metacentric.
		assertEquals("Submetacentric(sm)", levan.getICMorphology(0.375));
		assertEquals("Subtelocentric(st)", levan.getICMorphology(0.25));
		assertEquals("Telocentric(t)", levan.getICMorphology(0.125));
		assertEquals("Invalid value", levan.getICMorphology(levan.getCentromericIndex(0, 0)));
	}
}
