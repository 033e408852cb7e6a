/*
 * Holds one trip record linked to an action by ActionId, with its distance, duration, diary and
 * micro-blog text as plain fields set through the constructor or setters. getCleanDiary is the
 * only method with logic: it returns the diary with `[img:...]` markers removed and all other text
 * kept.
 */
package com.dorvotor.android.traveller.models;

/**
 * 行程
 *
 */
public class Trip {

	private int TripId;
	private int ActionId;
	private int Days;
	private String Starting;
	private String Destination;
	private int Mileage;
	private int Hours;
	private String Diary;
	private String MicroBlog;
	
	public Trip() {
		
	}
	
	public Trip(int tripId, int actionId, int days, String starting,
			String destination, int mileage, int hours, String diary,
			String microBlog) {
		TripId = tripId;
		ActionId = actionId;
		Days = days;
		Starting = starting;
		Destination = destination;
		Mileage = mileage;
		Hours = hours;
		Diary = diary;
		MicroBlog = microBlog;
	}
	public int getTripId() {
		return TripId;
	}
	public void setTripId(int tripId) {
		TripId = tripId;
	}
	public int getActionId() {
		return ActionId;
	}
	public void setActionId(int actionId) {
		ActionId = actionId;
	}
	public int getDays() {
		return Days;
	}
	public void setDays(int days) {
		Days = days;
	}
	public String getStarting() {
		return Starting;
	}
	public void setStarting(String starting) {
		Starting = starting;
	}
	public String getDestination() {
		return Destination;
	}
	public void setDestination(String destination) {
		Destination = destination;
	}
	public int getMileage() {
		return Mileage;
	}
	public void setMileage(int mileage) {
		Mileage = mileage;
	}
	public int getHours() {
		return Hours;
	}
	public void setHours(int hours) {
		Hours = hours;
	}
	public String getDiary() {
		return Diary;
	}
	
	/**
	 * 得到不含图片标识的日志内容
	 * @return
	 */
	public String getCleanDiary(){
		// Diary must not be null, since replace on null throws. Newlines are removed before the
		// scan, so the result never contains line breaks.
		String diary=Diary.replace("\n", "");
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<diary.length();i++){
			String str=diary.substring(i,i+1);
			// Only a `[` starts the inner scan; any other character is copied as is.
			if(str.compareTo("[")==0){
				int j;
				for(j=i+1;j<diary.length();j++){
					String str2 = diary.substring(j, j + 1);
					// A second `[` before any `]` means the earlier `[` did not open a marker. The
					// text up to the new `[` is copied, and the scan restarts from it. For
					// example, "a[[img:1]" gives "a[".
					if (str2.compareTo("[") == 0) {
						sb.append(diary.substring(i, j));
						i = j;
					} else if (str2.compareTo("]") == 0) {
						String [] values=diary.substring(i + 1, j).split(":");
						// Only content that splits into exactly two parts with "img" first is
						// dropped. "a[img:x.jpg]b" gives "ab". "[note]" and "[img:]" are kept
						// whole, because "img:" splits into one part.
						if(values==null||!(values.length==2&&values[0].compareTo("img")==0)){
							sb.append(diary.substring(i, j + 1));
						}
						i=j;
						break;
					}
				}
				// 未闭合的标识：丢弃其后的内容
				if(j>=diary.length()){
					return sb.toString();
				}
			}else{
				sb.append(str);
			}
		}
		
		return sb.toString();
	}
	
	public void setDiary(String diary) {
		Diary = diary;
	}
	public String getMicroBlog() {
		return MicroBlog;
	}
	public void setMicroBlog(String microBlog) {
		MicroBlog = microBlog;
	}
	
	
}
