/*
 * An ImageJ plugin window that collects line selections drawn on an opened image as chromosome
 * arms, numbers them in a list and reports arm measurements. Mouse releases, the U key and the Add
 * button feed selections into the rois vector and the AWT list, which stay aligned by position.
 * Classify pairs consecutive arms, turns each arm into a percentage of the summed length of all
 * arms, sorts the pairs and writes a table. Draw burns every arm and its number into the pixels.
 * Open must come first, since it sets imp and imc and attaches the canvas listeners.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.Undo;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Line;
import ij.gui.Roi;
import ij.gui.Toolbar;
import ij.gui.YesNoCancelDialog;
import ij.plugin.frame.PlugInFrame;
import ij.process.ImageProcessor;

import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class Levan_ extends PlugInFrame implements ActionListener, ItemListener {
    /**
     * Sets the row count of the button grid and matches the five addButton calls in showWindow.
     */
    final static int BUTTONS=5;
    final static int LINE_WIDTH = 2;
    static int rows = 15;
    static boolean allowMultipleSelections = true;
    private ImagePlus imp;	
    private ImageCanvas imc;
    private Vector<Roi> rois;
    private List list;
    private Panel panel;
    /**
     * Set by MouseHandler when the tool is not a straight or freehand line, and used once by add()
     * with the segmented line tool when no selection exists.
     */
    private MouseEvent lastMouseEvent;
    private static Font smallFont, largeFont;
	private static Color labelColor, showAllColor;
	private String headings = "N\tp\tq\tTotal\tA.R.\tMorphology";
    
    public Levan_() {
    	super("Levan");
		rois = new Vector<Roi>();
		list = new List(rows, allowMultipleSelections);
		showWindow();
    }
    
    void showWindow() {
        setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        list.addItemListener(this);
        add(list);
        panel=new Panel();
        panel.setLayout(new GridLayout(BUTTONS, 1, 5, 0));
        addButton("Open");
        addButton("Add");
        addButton("Delete");
        addButton("Classify");
        addButton("Draw");
        add(panel);
        pack();
        setVisible(true);
    }
    
    void addButton(String label) {
        Button b = new Button(label);
        b.addActionListener(this);
        panel.add(b);
    }
    public void actionPerformed(ActionEvent e) {
        String label = e.getActionCommand();
        if (label.equals("Open"))
            open();
        else if (label.equals("Add"))
        	add();
        else if (label.equals("Delete"))
        	delete();
        else if (label.equals("Classify"))
        	classify();
        else if (label.equals("Draw"))
        	draw();
    }
    
    void open() {
        IJ.open();
        imp = IJ.getImage();
        // Returning here keeps a second Open of the same image from attaching duplicate listeners,
        // which would add each arm twice.
        if(imc==imp.getCanvas()) return; // already listening to this canvas
        imc = imp.getCanvas();
        imc.addMouseListener(new MouseHandler());	//listening for mouse click
        imc.addKeyListener(new KeyHandler());
    }
    
    void add() {
		if(imp==null) {
			IJ.noImage();
			return;
		}
		Roi roi = imp.getRoi();
		int id = Toolbar.getToolId();
		if(roi!=null && !roi.isLine()) {
			IJ.showMessage("It's necessary a Line Selection.");
			return;
		}
		// Add only works with the segmented line tool; an existing selection is added unless it is
		// already listed.
		if(id==Toolbar.POLYLINE) {
			if(roi!=null) {
				if(rois.size()==0) {
					addRoi(roi);
				} else if(rois.size()>0) {
					if(!rois.contains(roi))
						addRoi(roi);
				}
			} else if(lastMouseEvent!=null) {
				int x = imc.offScreenX(lastMouseEvent.getX());
				int y = imc.offScreenY(lastMouseEvent.getY());
				// The zero-length line records a point at the last click as an arm of length zero.
				Line line = new Line(x, y, x, y); //create a line with size zero
				addRoi(line);
				lastMouseEvent = null;
			}
			// The display list shows every listed arm as an overlay on the canvas.
			imc.setDisplayList(rois);
		} else {
			IJ.showMessage("It's necessary a Segmented Line Selection.");
			return;
		}
    }
    
    void delete() {
    	if(list.getItemCount()==0) {
    		IJ.showMessage("The list is empty");
    		return;
    	}
		int[] indexes = list.getSelectedIndexes();
		// With nothing selected, the user may clear the whole list; declining returns without
		// touching the overlay.
		if (indexes.length==0) { // Delete all ROIs
			YesNoCancelDialog d = new YesNoCancelDialog(this, "C_Manager", "Delete all items on the list?");
			if (d.yesPressed()) {
				rois.removeAllElements();
				list.removeAll();
			}
			else
				return;
		}
		else { // Delete selected ROIs only, from the highest index down so earlier indexes stay valid
			for (int i=indexes.length-1; i>=0; i--) {
				rois.remove(indexes[i]);
				// The last list item is removed rather than the selected one, so labels stay
				// "1".."n" for the new positions; with 4 items and index 1 deleted, rois shrinks
				// to 3 and item "4" goes.
				list.remove(rois.size());
			}
		}
		imc.setDisplayList(rois);
    }
    
    void classify() {
		java.util.List<Chromosome>chrList = getChromosomes();
		DecimalFormat d = new DecimalFormat("#0.00");
		if(chrList==null) {
			IJ.showMessage("It's necessary an even number of arms.");
			return;
		}
		IJ.setColumnHeadings(headings);
		// The sort is ascending, so the loop runs backwards to print the longest pair first.
		Collections.sort(chrList, new ChrComparator());//ordering collection by total arm length
		for(int i=chrList.size()-1; i>=0; i--) {
			Chromosome chr = chrList.get(i);
			double p = chr.getP();
			double q = chr.getQ();
			// Since p is the shorter arm the ratio is at least 1; a zero-length p with a longer q
			// gives Infinity, which is classed Telocentric.
			double ar = getArmRatio(p, q);
			IJ.write(chr.getName()+"\t"+
					d.format(p)+"\t"+d.format(q)+"\t"+d.format(p+q)+"\t"+
					d.format(ar)+"\t"+getARMorphology(ar));
		}
    }
    
    void draw() {
    	if(imp==null) {
    		IJ.noImage();
    		return;
    	}
    	ImageProcessor ip = imp.getProcessor();
    	// The snapshot and undo setup let the burned-in drawing be undone.
    	ip.snapshot();
    	Undo.setup(Undo.FILTER, imp);
    	initColor();
    	ip.setColor(showAllColor);
    	ip.setLineWidth(LINE_WIDTH);
		int n = rois.size();
		for(int i=0; i<n; i++) {
			Roi roi = rois.get(i);
	    	roi.drawPixels(ip);
	    	Rectangle r = roi.getBounds();
			drawRoiLabel(ip, i, r);
		}
    	imp.updateAndDraw();
    }
    
	void drawRoiLabel(ImageProcessor ip, int n, Rectangle r) {
		// The bounds go to screen coordinates to size the label by the displayed size, then back
		// to image coordinates to draw it.
		int x = imc.screenX(r.x);
		int y = imc.screenY(r.y);
		double mag = imc.getMagnification();
		int width = (int)(r.width*mag);
		int height = (int)(r.height*mag);
		int size=12;
		if (!(width>40&&height>40))
			size=9;
		if (size==12)
			ip.setFont(largeFont);
		else
			ip.setFont(smallFont);
		String s = ""+(n+1);
		FontMetrics fm = ip.getFontMetrics();
		int w2 = fm.stringWidth(s);
		x = x + width/2 - w2/2;
		// The vertical offset is 6 for both sizes: size 12 gives max(6,6) and size 9 gives
		// max(4,6).
		y = y + height/2 + Math.max(size/2, 6);
		int h = fm.getHeight();
		int rx = imc.offScreenX(x);
		int ry = imc.offScreenY(y);
		// The oval is filled in the overlay colour and the number drawn over it in the contrasting
		// label colour; the colour is then reset for the next arm.
		ip.fillOval(rx+2, ry-h, w2+6, h);
		ip.setColor(labelColor);
		ip.drawString(s, rx+4, ry+1);
		ip.setColor(showAllColor);
		// Marks the image as modified so ImageJ asks before closing it.
		imp.changes = true;
	}
	
    void initColor() {
		if (showAllColor == null)
			showAllColor = ImageCanvas.getShowAllColor();
		if (smallFont == null) {
			smallFont = new Font("SansSerif", Font.BOLD, 17);
			largeFont = new Font("SansSerif", Font.BOLD, 20);
		}
		if (labelColor == null) {
			// The label colour depends on the mean brightness of the overlay colour: pure red
			// (255,0,0) sums to 255, mean 85, so labels are white.
			int sum = showAllColor.getRed()+showAllColor.getGreen()+showAllColor.getBlue();
			if (sum/3<128)
				labelColor = Color.white;
			else
				labelColor = Color.black;
		}
	}
    
	boolean restore(int index) {
		Roi roi = rois.get(index);
		if(imp!=null && roi!=null) {
			imp.setRoi(roi);
			return true;
		}
		return false;
	}
	
	public void addRoi(Roi roi) {
		rois.add(roi);
		String label = String.valueOf(rois.size());
		list.add(label);
	}
    
    public java.util.List<Chromosome> getChromosomes() {
    	java.util.List<Chromosome>chrList = new Vector<Chromosome>();
    	int a = rois.size();
    	double total = 0;
    	// An odd or zero count returns null, which classify reports as a message.
    	if(a%2!=0 || a==0) {
    		System.out.println("Must be a pair of arms");
    		return null;
    	}
    	for(int i=0; i<a; i++) {
    		total+=rois.get(i).getLength();
    	}
    	// Arms pair by position, 1 with 2 and 3 with 4; the name lists the shorter arm first, so
    	// arms of 30 and 10 with total 40 give "[2,1]" with p 25 and q 75.
    	for(int i=0; i<a; i+=2) {
    		String name = "["+(i+1)+","+(i+2)+"]";
    		double p = rois.get(i).getLength();
    		double q = rois.get(i+1).getLength();
    		if(p>q) {
    			double t = p; p = q; q = t; //exchange values so p is the shorter arm
        		name = "["+(i+2)+","+(i+1)+"]";
    		}
    		p = 100*p/total;
    		q = 100*q/total;
    		chrList.add(new Chromosome(name, p, q));
    	}
    	return chrList;
    }
    
	/**
	 * Returns the p share of the pair, or -1 when both arms are zero; p 25 and q 75 give 0.25.
	 */
	public double getCentromericIndex(double p, double q) {
		double total = p+q;
		if(total==0) return -1;//error
		else return p/total;		
	}
    
	public double getArmRatio(double p, double q) {
		return q/p; //q-arm/p-arm
	}
	
    /**
     * Each bound is exclusive, so 0.25 is Subtelocentric; negative values, including -1, are
     * invalid.
     */
    public String getICMorphology(double ci) {
    	if(ci>0.3750)return"Metacentric(m)";
		else if(ci>0.25)return"Submetacentric(sm)";
		else if(ci>0.1250)return"Subtelocentric(st)";
		else if(ci>=0)return"Telocentric(t)";
		else return"Invalid value";
	}
	
	/**
	 * Each upper bound is inclusive: 1.7 is Metacentric and 3, from p 25 and q 75, is
	 * Submetacentric.
	 */
	public String getARMorphology(double ar) {
		if(ar<1)return"Invalid value";
		else if(ar<=1.7)return"Metacentric(m)";
		else if(ar<=3)return"Submetacentric(sm)";
		else if(ar<=7)return"Subtelocentric(st)";
		else return"Telocentric(t)";
	}
    
    public void itemStateChanged(ItemEvent e) {
    	if(e.getStateChange() == ItemEvent.SELECTED) {
    		int index = 0;
    		// The AWT list reports the position of the selected item, used here as the rois index;
    		// a non-numeric item falls back to 0.
    		try {index = Integer.parseInt(e.getItem().toString());}
    		catch(NumberFormatException nfe){}
			if (index<0)
				index = 0;
			// Without Shift, except on Mac, every other selected item is cleared so a plain click
			// selects one arm.
			if(!IJ.shiftKeyDown() && !IJ.isMacintosh()) {
				int[] indexes = list.getSelectedIndexes();
				for (int i=0; i<indexes.length; i++) {
					if (indexes[i]!=index) list.deselect(indexes[i]);
				}
			}
			// Restoring makes the arm the active selection for editing; a later release does not
			// add it again, since it is already listed.
			if (WindowManager.getCurrentImage()!=null)
				restore(index);
		}
    }
    
    public Vector<Roi> getRois() {
    	return rois;
    }
    
    public List getList() {
    	return list;
    }
    
    class MouseHandler extends MouseAdapter {
        /**
         * With the straight or freehand line tool, a click with no selection adds a zero-length
         * arm at the click in image coordinates, and a finished line is added unless already
         * listed.
         */
        public void mouseReleased(MouseEvent event) {
			Roi roi = imp.getRoi();
			if(roi!=null && !roi.isLine()) {
				IJ.showMessage("It's necessary a Line Selection.");
				return;
			}
			int id = Toolbar.getToolId();
			if(id==Toolbar.LINE || id==Toolbar.FREELINE) {
	    		if(roi==null) {
					int x = imc.offScreenX(event.getX());
					int y = imc.offScreenY(event.getY());
					Line line = new Line(x, y, x, y); //create a line with size zero
					addRoi(line);
				} else if(!rois.contains(roi)) { // an edited arm is already listed
					addRoi(roi);
				}
			} else {
				lastMouseEvent = event;//kept for a later add()
			}
			imc.setDisplayList(rois);
        }
    }

    class KeyHandler extends KeyAdapter {
    	public void keyPressed(KeyEvent e) {
	    	int keyCode = e.getKeyCode();
			// Pressing U on the canvas works like the Add button.
			if (keyCode==KeyEvent.VK_U) {
				add();
			}
    	}
    }
    
    class ChrComparator implements Comparator<Chromosome> {
    	/**
    	 * Orders pairs ascending by total arm percentage, returning only -1, 0 or 1.
    	 */
    	public int compare(Chromosome c1, Chromosome c2) {
    		double x1 = c1.getP()+c1.getQ();
    		double x2 = c2.getP()+c2.getQ();
    		double difference = x1-x2;
	        return difference>0?1:(difference==0?0:-1);
        }
    }
}
