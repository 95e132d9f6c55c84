/*
 * Decides whether flow_nearby holds a latitude,longitude pair and stores the answer as
 * "true"/"false" in isNearbyStoresByLatLong. execute tries a comma separator first and then "%2C",
 * and LatLongValidator parses both parts and checks their ranges. main reads a file line by line
 * with the same two checks and prints how many lines fail.
 */
package com.quavifen.target.stores;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NearbyStoresLatLongValidator implements Execution {
	private static final String IS_NEARBY_STORES_BY_LAT_LONG = "isNearbyStoresByLatLong";
	private static final Pattern PATTERN_LAT = Pattern.compile("^-?([1-8]?[1-9]|[1-9]0)\\.{1}\\d{1,6}");
	private static final Pattern PATTERN_LONG = Pattern.compile("^-?([1]?[1-7][1-9]|[1]?[1-8][0]|[1-9]?[0-9])\\.{1}\\d{1,6}");
	
	
	@Override
	public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
		try {
			String nearby = (String) messageContext.getVariable("flow_nearby");
			// The "%2C" check runs only when the comma check fails; it accepts a URL-encoded pair
			// such as "41.8%2C-87.6".
			boolean isRequestForNearbyStoresByLatLong = LatLongValidator(nearby, ",") || LatLongValidator(nearby, "%2C");
			
			messageContext.setVariable(IS_NEARBY_STORES_BY_LAT_LONG, Boolean.toString(isRequestForNearbyStoresByLatLong));
		} catch (Exception e) {
			messageContext.setVariable("error.message", "Internal Computational Error");
			messageContext.setVariable("error.content", e.getMessage());
			messageContext.setVariable(IS_NEARBY_STORES_BY_LAT_LONG, Boolean.FALSE.toString());
		}
		return ExecutionResult.SUCCESS;
	}
	
	
	/**
	 * Splits on the splitter as a regular expression, requires exactly two parts, and requires the
	 * first part to match PATTERN_LAT and the second PATTERN_LONG as a whole.
	 */
	private static boolean validateLatLong(String latlong, String splitter)
	{
		String [] latLon = latlong.split(splitter);
		
		boolean isRequestForNearbyStoresByLatLong = false;
		
		if (latLon != null && latLon.length == 2) {
			Matcher m1 = PATTERN_LAT.matcher(latLon[0]);
			Matcher m2 = PATTERN_LONG.matcher(latLon[1]);
			isRequestForNearbyStoresByLatLong = m1.matches() && m2.matches();
		}
		return isRequestForNearbyStoresByLatLong;
	}
	
	/**
	 * The splitter is a regular expression for String.split. A null input, a missing second part
	 * or unparsable text throws and is caught as false. "1,2,3" parses but fails the length check,
	 * while "1,2," is true because split drops trailing empty parts. Bounds are inclusive, so
	 * "90,180" is true and "90.1,0" is false.
	 */
	public static boolean LatLongValidator(String nearby, String splitter){
		try{
			String[] latLong = nearby.split(splitter);
			double latitude = Double.parseDouble(latLong[0]);
			double longitude = Double.parseDouble(latLong[1]);

			if (latLong.length == 2 && latitude >= -90 && latitude <= 90 &&
					longitude >= -180 && longitude <= 180) {
				return true;
			}
			else{
				return false;
			}
		}catch(Exception e){
			return false;
		}
	}
	
	
	/**
	 * Counts every line and the lines failing both separators, then prints the total and the
	 * failure percentage; an empty file gives count 0, so the percentage prints as NaN.
	 */
	public static void main(String[] arg) throws IOException{
		
		try {
			BufferedReader in = new BufferedReader(new FileReader("C:\\Users\\user\\Desktop\\store_nearby.csv"));
			String text;
			int count=0;
			int falseCount=0;

			text = in.readLine();

			while(text != null) {
				String nearby=text;

				boolean Old=true;

				if (Old){
					boolean isRequestForNearbyStoresByLatLong = LatLongValidator(nearby, ",");


					if(!isRequestForNearbyStoresByLatLong) isRequestForNearbyStoresByLatLong = LatLongValidator(nearby, "%2C");
					// The next line is read at the end of each pass, which moves the loop forward.
					text = in.readLine();
					count=count+1;

					if (!isRequestForNearbyStoresByLatLong) {
						falseCount=falseCount+1;
					}
				} else {
					if (!LatLongValidator(nearby, "%2C"))falseCount=falseCount+1;
					text = in.readLine();
					count=count+1;
				}

			}

			System.out.println("total records " + count + " : total False count " + falseCount);
			System.out.println("false %" + (falseCount*1.0/count)*100);

			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}




	}
	
	
}
