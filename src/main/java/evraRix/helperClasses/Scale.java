package evraRix.helperClasses;

public class Scale {
	
	public int[] delta;
	
	public  String name;
	
	public int lag;
	
	// delta_s: comma separated steps, the last value is the lag
	public Scale(String name, String delta_s){
		this.name=name;
		// "2,2,1,2,2,2,1,12" gives delta of seven steps and lag 12; a single value gives an empty
		// delta.
		String[] s = delta_s.split(",");
		delta=new int[s.length-1];
		int i;
		for(i=0; i<s.length-1; i++){
			delta[i]=Integer.parseInt(s[i].trim());
		}
		lag = Integer.parseInt(s[i].trim());
	}	
}
