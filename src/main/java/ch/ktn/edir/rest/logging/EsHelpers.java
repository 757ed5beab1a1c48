package ch.ktn.edir.rest.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class with static Helpers for handling Elasticsearch
 * 
 *
 */
public final class EsHelpers {

	/**
	 * Create an indexname based on a Indexname with placeholders 
	 * @param sIndex Name of Index with placeholders (Ex.: prefix-[YYYY-MM-dd])
	 * @return Indexname (Ex.: prefix-2015-10-10)
	 */
	public static String createIndexname(String sIndex){
		String sResult = sIndex;
		
		if(sIndex.indexOf('[') > -1) {
			Date dDate = new Date();
			sResult = "";
			String[] saParts = sIndex.split("]");
			for(String sPart : saParts) {
				if(sPart.contains("[")) {
					sResult += sPart.substring(0, sPart.indexOf('['));
					String sSDF = sPart.substring(sPart.indexOf('[')+1);
					SimpleDateFormat oSDF = new SimpleDateFormat(sSDF);
					sResult += oSDF.format(dDate);
					
				}else{
					sResult += sPart;
				}
			}
		}
		
		
		return sResult;
		
	}
	
	
}
