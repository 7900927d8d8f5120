/**
 * A pair of arms: p is the shorter and q the longer, each as a percentage of all arms' length.
 */
public class Chromosome {
    private String name;
    private double p;
    private double q;
    
    public Chromosome(String name, double p, double q) {
    	this.name = name;
    	this.p = p;
    	this.q = q;
    }
    
    public String getName() {
    	return name;
    }
    
    public double getP() {
    	return p;
    }
    
    public double getQ() {
    	return q;
    }
}
