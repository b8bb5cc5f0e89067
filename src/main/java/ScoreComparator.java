/*
 * Orders score records for RecordStore enumerations by their leading int, ascending or, when built
 * with true, descending.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;

public final class ScoreComparator implements RecordComparator {
	private byte dir = 1;
	
	public ScoreComparator (boolean desc) {
		dir = (byte)(desc ? -1 : 1);
	}
	
	public final int compare(byte rec1[], byte rec2[]) {
	    DataInputStream dis1 = null, dis2 = null;
	    int result = RecordComparator.EQUIVALENT;
		    
	    try {
	    	dis1 = new DataInputStream(new ByteArrayInputStream(rec1));
	    	dis2 = new DataInputStream(new ByteArrayInputStream(rec2));
	    	int s1, s2;
	    	
	    	s1 = dis1.readInt();
	    	s2 = dis2.readInt();

	    	// Multiplying by dir -1 reverses the order: for a descending sort with s1=10 and
	    	// s2=20, -10 > -20 gives FOLLOWS, so 20 comes first. Unreadable records compare
	    	// EQUIVALENT.
	    	if (dir*s1 < dir*s2) result = RecordComparator.PRECEDES;
	    	else if (dir*s1 > dir*s2) result = RecordComparator.FOLLOWS;
	    	
	    } catch (Exception ex){ ex.printStackTrace(); }
	    
	    return result;
	    
	}
}
