/*
 * Fetches company data over HTTP and turns the XML replies into Firm objects. search only builds a
 * ResultSet. Each cacheNext call on it sends a paged search request and runs FirmListParser over
 * the reply, refilling one list that is reused between batches. get sends a detail request by id
 * and runs FirmDetailParser. Both parsers walk the stream with a pull parser, keep the type of the
 * element whose text they are waiting for in a local variable, and wrap any failure in
 * ParseException; the single SearchService is created lazily by getInstance.
 */
package cz.caldetix.android.search.service;

import android.util.Log;
import android.util.Xml;

import cz.caldetix.android.search.data.Field;
import cz.caldetix.android.search.data.Firm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Service for obtaining company data from remote servers. 
 */
public class SearchService {
	
	/**
	 * Log tag used by both parsers and the result set.
	 */
	private static final String TAG = SearchService.class.getSimpleName();
	
	/**
	 * Parse exception may be thrown aby the parse service.
	 */
	public static class ParseException extends Exception {

		private static final long serialVersionUID = 5167000390032663037L;

		public ParseException(String message, Throwable cause) {
			super(message, cause);
		}
		
		public ParseException(Throwable cause) {
			super(cause);
		}
		
		public ParseException(String message) {
			super(message);
		}
		
		public ParseException() {
		}
		
	}
    
	/**
	 * Parser for short company data records. It extracts base company info from XML in format:
	 * <pre>
	 * &lt;?xml version="1.0" encoding="UTF-8" ?&gt;
	 * &lt;result count="..."&gt;
	 *   &lt;record id="..." name="..." &gt;
	 *     &lt;address&gt;...&lt;/address&gt;
	 *   &lt;/record&gt;
	 * &lt;/result&gt;
	 * </pre>
	 */
	private class FirmListParser {
		
		/**
		 * Read once by parse; the parser takes its input from this stream.
		 */
		private InputStream inputStream;
		
		private static final String RESULT = "result";

		private static final String FIRM = "record";
		
		/** company id attribute */
		private static final String FIRM_ID = "id";
		
		/** company name attribute */
		private static final String FIRM_NAME = "name";

		/** result count atttribute */
		private static final String RESULT_COUNT = "count";
		
		private static final String ADDRESS = "address";
		
		public FirmListParser(InputStream inputStream) {
			this.inputStream = inputStream;
		}
		
		/**
		 * @return count of all companies which matches search query.
		 */
		public int parse(ArrayList<Firm> result) throws ParseException {
			// Adds each completed record to the caller's list and returns the count attribute of
			// the result element, which is the total number of matches rather than the number of
			// records added here; it stays 0 if no result element appears.
			XmlPullParser parser = Xml.newPullParser();
			Firm currentFirm = null;
			// -1 means no element whose text is wanted is open; it is Field.ADDRESS only between
			// an address start tag and its end tag inside a record.
			int currentFieldType = -1;
			int resultCount = 0;
			
			try {
				// A null encoding lets the pull parser take the encoding from the XML declaration
				// or its own detection.
				parser.setInput(inputStream, null);
				int eventType = parser.getEventType();
				boolean done = false;
				while (eventType != XmlPullParser.END_DOCUMENT && !done) {
					
					switch (eventType) {

						case XmlPullParser.START_DOCUMENT:
							// ignore
							break;
						
						case XmlPullParser.START_TAG:
	
							// A missing or non-numeric count or id attribute makes valueOf throw
							// NumberFormatException, which the catch below turns into
							// ParseException.
							String tagName = parser.getName();
							
							// Firm fields:							
							if (tagName.equalsIgnoreCase(RESULT)) {
								// firm count
								resultCount = Integer.valueOf(parser.getAttributeValue(null, RESULT_COUNT));
							} else if (tagName.equalsIgnoreCase(FIRM)) {
								// firm name and id
								long firmId = Long.valueOf(parser.getAttributeValue(null, FIRM_ID));
								String firmName = parser.getAttributeValue(null, FIRM_NAME);
								// A new record start replaces any firm still open; a firm reaches
								// the list only when its closing record tag is seen.
								currentFirm = new Firm(firmId, firmName);
							} else if (currentFirm != null) {
								if (tagName.equalsIgnoreCase(ADDRESS)) {
									// Address elements are tracked only inside a record; outside
									// one they are ignored.
									currentFieldType = Field.ADDRESS;
								}
							}
							break;
							
						case XmlPullParser.END_TAG:
	
							tagName = parser.getName();
							if (tagName.equalsIgnoreCase(RESULT)) {
								// we are done
								done = true;
								// This break only leaves the switch, so next() still runs once
								// before the loop sees done and stops.
								break;
							} else if (tagName.equalsIgnoreCase(FIRM)) {
								// add firm to list
								if (currentFirm != null) {
									result.add(currentFirm);
									currentFirm = null;
								}
							} else if (currentFirm != null) {
								if (tagName.equalsIgnoreCase(ADDRESS)) {
									// Clearing the type here keeps whitespace text after the
									// address element from being added as another address.
									currentFieldType = -1;
								}
							}
							break;
	
						case XmlPullParser.TEXT:
	
							// Text reaches the firm only while a record and its address element
							// are open; whitespace between other elements arrives with the type at
							// -1 and is dropped.
							if (currentFirm != null && currentFieldType == Field.ADDRESS) {
								Field.TextField address = new Field.TextField(Field.ADDRESS, parser.getText());
								currentFirm.addField(address);
							}
							break;
										
					}
	
					eventType = parser.next();
				}
			} catch (Exception e) {
				// I/O, XML and number errors all end up here and leave the parser as
				// ParseException; records already added stay in the caller's list.
				Log.e(TAG, "Cannot parse XML", e);
				// wrap any exception into ParseException
				throw new ParseException(e);
			}
			
			return resultCount;
			
		}
		
	}
	
	/**
	 * Parses the detail reply for one company into a single Firm: contact, business and logo
	 * elements become text fields, region, district and shortAddress text are merged into one
	 * AddressField, and ic and dic come from attributes of info.
	 */
	private class FirmDetailParser {
		
		private InputStream inputStream;
		
		/** firm element */
		private static final String FIRM = "record";
		
		/** company id attribute */
		private static final String FIRM_ID = "id";
		
		/** company name attribute */
		private static final String FIRM_NAME = "name";

		private static final String PHONE = "phone";
		private static final String FAX = "fax";
		private static final String WEB = "web";
		private static final String EMAIL = "email";
		/**
		 * The address text comes from the shortAddress element but is stored under Field.ADDRESS.
		 */
		private static final String ADDRESS = "shortAddress";
		private static final String INFO = "info";		
		private static final String INFO_IC = "ic";
		private static final String INFO_DIC = "dic";
		private static final String REGION = "region";
		private static final String DISTRICT = "district";
		private static final String BUSSINESS = "bussiness";
		/** logo url */
		private static final String LOGO = "logo";		
		
		public FirmDetailParser(InputStream inputStream) {
			this.inputStream = inputStream;
		}
		
		/**
		 * Stops at the first closing record tag, so later records are ignored; returns null when
		 * no record start tag is seen.
		 */
		public Firm parse() throws ParseException {
			XmlPullParser parser = Xml.newPullParser();
			Firm firm = null;
			// -1 means no text is wanted; any end tag resets it, so text is taken only between a
			// tracked start tag and the next end tag.
			int currentFieldType = -1;
			
			try {
				parser.setInput(inputStream, null);
				int eventType = parser.getEventType();
				boolean done = false;
				while (eventType != XmlPullParser.END_DOCUMENT && !done) {
					
					switch (eventType) {

						case XmlPullParser.START_DOCUMENT:
							// ignore
							break;
						
						case XmlPullParser.START_TAG:
	
							String tagName = parser.getName();
							
							// Firm fields:							
							if (tagName.equalsIgnoreCase(FIRM)) {
								// firm name and id
								long firmId = Long.valueOf(parser.getAttributeValue(null, FIRM_ID));
								String firmName = parser.getAttributeValue(null, FIRM_NAME);
								// Fields from tags before this point are not collected, since
								// every branch below requires a firm.
								firm = new Firm(firmId, firmName);
							} else if (firm != null) {
								if (tagName.equalsIgnoreCase(PHONE)) {
									currentFieldType = Field.PHONE;
								} else if (tagName.equalsIgnoreCase(FAX)) {
									currentFieldType = Field.FAX;
								} else if (tagName.equalsIgnoreCase(EMAIL)) {
									currentFieldType = Field.E_MAIL;
								} else if (tagName.equalsIgnoreCase(WEB)) {
									currentFieldType = Field.WEB;
								} 
								// address fields:
								else if (tagName.equalsIgnoreCase(ADDRESS)) {
									currentFieldType = Field.ADDRESS;
								} else if (tagName.equalsIgnoreCase(REGION)) {
									currentFieldType = Field.REGION;
								} else if (tagName.equalsIgnoreCase(DISTRICT)) {
									currentFieldType = Field.DISTRICT;
								}
								// common info
								else if (tagName.equalsIgnoreCase(INFO)) {
									// ic and dic are attributes of info and are added only when
									// present and non-empty; info sets no field type, so its text
									// is ignored.
									String ic = parser.getAttributeValue(null, INFO_IC);
									if (ic != null && ic.length() != 0) {
										Field field = new Field.TextField(Field.IC, ic);
										firm.addField(field);
									}
									String dic = parser.getAttributeValue(null, INFO_DIC);
									if (dic != null && !dic.isEmpty()) {
										Field field = new Field.TextField(Field.DIC, dic);
										firm.addField(field);
									}
								}
								// bussiness
								else if (tagName.equalsIgnoreCase(BUSSINESS)) {
									// bussiness, parsed from text
									currentFieldType = Field.BUSSINESS;
								} 
								// bussiness logo
								else if (tagName.equalsIgnoreCase(LOGO)) {
									// logo url, parsed from text
									currentFieldType = Field.LOGO;
								}
							}
							break;
							
						case XmlPullParser.END_TAG:
	
							tagName = parser.getName();
							if (tagName.equalsIgnoreCase(FIRM)) {
								// we are done
								done = true;
								break;
							} else if (currentFieldType != -1) {
								// Resetting on every closing tag keeps whitespace between elements
								// from being stored under the last field type.
								currentFieldType = -1;
							}
							break;
	
						case XmlPullParser.TEXT:
	
							if (firm != null) {
								// address parts - collected into a single address field
								if (currentFieldType == Field.REGION) {
									// Region, district and shortAddress text share one
									// AddressField kept under Field.ADDRESS: an existing one found
									// by findField is reused (the cast requires it to be an
									// AddressField), otherwise a new one is made. addField is
									// called after every part; how a repeated add of the same
									// object is handled is up to Firm.
									Field.AddressField addressField = (Field.AddressField) firm.findField(Field.ADDRESS);
									if (addressField == null) {
										addressField = new Field.AddressField();
									}
									addressField.setRegion(parser.getText());
									firm.addField(addressField);
								} else if (currentFieldType == Field.DISTRICT) {
									Field.AddressField addressField = (Field.AddressField) firm.findField(Field.ADDRESS);
									if (addressField == null) {
										addressField = new Field.AddressField();
									}
									addressField.setDistrict(parser.getText());
									firm.addField(addressField);
								} else if (currentFieldType == Field.ADDRESS) {
									Field.AddressField addressField = (Field.AddressField) firm.findField(Field.ADDRESS);
									if (addressField == null) {
										addressField = new Field.AddressField();
									}
									// Unlike region and district, the address text is written
									// straight to the public address field.
									addressField.address = parser.getText();
									firm.addField(addressField);
								} else if (currentFieldType != -1) {
									// Phone, fax, e-mail, web, business and logo text each become
									// a TextField of the tracked type.
									Field.TextField field = new Field.TextField(currentFieldType, parser.getText());
									firm.addField(field);
								}
							}
							break;
						default:
							// ignore
							break;
					}
	
					eventType = parser.next();
				}
			} catch (Exception e) {
				// Any failure, including a missing or non-numeric record id, is logged and wrapped
				// in ParseException.
				Log.e(TAG, "Cannot parse XML", e);
				// wrap any exception into ParseException
				throw new ParseException(e);
			}
			
			return firm;
		}
		
	}
	
	/**
	 * Class represents search result. Results are fetched in batches.
	 */
	public class ResultSet {
		
		/** Default batch size */
		public static final int DEFAULT_BATCH_SIZE = 10;
		
		/** Query string */
		private final String query;
		
		/** Search type of this result set */
		private final int type;
		
		/** Count of all results. Unknown when set to -1. */
		private int size = -1;
		
		/** Current offset */
		private int offset = 0;
		
		/** Result cache */
		private ArrayList<Firm> nextResult = null;
		/**
		 * Region id sent as the region parameter of every batch request.
		 */
		private final int region;
		
		/** 
		 * Constructor
		 * @param query The query string
		 * @param type The query type (full company name, ...)
		 * @param region Region restriction.
		 */
		protected ResultSet(String query, int type, int region) {
			this.query = query;
			this.type = type;
			this.region = region;
		}
	
		/**
		 * Gets cached results. May be null (no caching performed) or empty (no more results). 
		 */
		public ArrayList<Firm> getCached() {
			return nextResult;
		}
		
		/**
		 * Requests next batch.
		 * @param count Batch size.
		 * @return true if more results may follow
		 * @throws ParseException
		 * @throws IOException
		 */
		public boolean cacheNext(int count) throws ParseException, IOException {
		
			// Example with 25 matches and count 10: successive calls leave offset at 10, 20 and
			// then 25 when the server returns the last 5, returning true, true, false. With 0
			// matches the first call already returns false.
			boolean hasMore = true;
			
			Log.d(TAG, String.format("Requesting next %d items.", count));
			
			// first request - the result size is not known yet
			if (size == -1) {
				// The first call creates the list that getCached returns; later calls clear and
				// refill the same list, so a caller holding it sees its contents change.
				nextResult = new ArrayList<Firm>();
				// fetch first batch
				size = fetchNew(nextResult, count);
				// offset advances by the number of records actually returned, not by count.
				offset += nextResult.size();
			} else
				// more results available - replace cached results with the next batch
				if (offset < size) {
					// Only the total from the first request is kept; the count returned by later
					// fetches is ignored.
					nextResult.clear();
					// fetch the next offset
					fetchNew(nextResult, count);
					offset += nextResult.size();
				} else {
					// this may happen if the caller calls next even if no more elements are available
					nextResult.clear();
				}
			
			// Calls after the last batch only clear the list, so getCached then returns an empty
			// list and the method keeps returning false.
			Log.d(TAG, String.format("Caching %d items, offset %d, size %d", nextResult.size(), offset, size));
			
			if (offset >= size) {
				// got last batch
				hasMore = false;
			}
			
			return hasMore;
			
		}
	
		/**
		 * Get the size of all results. -1 means result size is unknown (no batch was fetched yet, 
		 * so we don't know all found items). 
		 */
		public int getSize() {
			return size;
		}
		
		/** Fetches the batch at the current offset into the list and returns the count of all results */
		private int fetchNew(ArrayList<Firm> result, int count) throws ParseException, IOException {
			// Sends one search request for the window starting at offset and fills result from the
			// reply; offset and size are updated by cacheNext afterwards.
			int resultCount = 0;
			
			// build request
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(HttpService.PARAM_QUERY, query);
			params.put(HttpService.PARAM_SEARCH_TYPE, Integer.toString(type));
			params.put(HttpService.PARAM_REGION, Integer.toString(region));
			params.put(HttpService.PARAM_FROM, Integer.toString(offset));
			// from is the current offset and to is offset plus count, e.g. from 20 to 30 for the
			// third batch of 10.
			params.put(HttpService.PARAM_TO, Integer.toString(offset + count));		
			
			// send request
			InputStream is = HttpService.getInstance().performSearchRequest(params);
			
			// use parser to fill result list
			FirmListParser parser = new FirmListParser(is);
			// Fills result with the records in the reply and returns the count attribute of the
			// result element.
			resultCount = parser.parse(result);
			
			return resultCount;
		}
	
	}
	
	private static SearchService instance = null;
	
	/**
	 * Created on the first call and reused afterwards; the private constructor leaves this as the
	 * only way to obtain the service.
	 */
	public static SearchService getInstance() {
		if (instance == null)
			instance = new SearchService();
		return instance;
	}
	
	private SearchService() {
	}
	
	/**
	 * Gets the company detail info 
	 * @param id of company to obtain info about
	 * @throws IOException 
	 */
	public Firm get(long id) throws ParseException, IOException {
		// request data
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(HttpService.PARAM_ID, Long.toString(id));
		// The detail request carries only the company id.
		InputStream is = HttpService.getInstance().performDetailRequest(params);
		// use parser to parse obtained stream 
		FirmDetailParser parser = new FirmDetailParser(is);
		return parser.parse();
	}
	
	/**
	 * Creates new Search result set. Not actual connection is performed yet and no other action except
	 * allocation of result set if performed.
	 * 
	 * @param query query string. Please note that once the query is set you can't change it anymore.
	 * @param type query type (full company name, ...)
	 * @param region Region restriction.
	 * @return result set over which you can iterate.
	 */
	public ResultSet search(String query, int type, int region) {
		// Nothing is sent here; the first request happens on the first cacheNext call.
		return new ResultSet(query, type, region);
	}

	/** Read whole InputStream into a String */
	public static String slurp(InputStream input) throws IOException {
		// Copies the stream in 4096-byte chunks until read returns -1, then decodes the bytes with
		// the platform default charset through toString(); the caller keeps ownership of the
		// stream.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
	    byte[] b = new byte[4096];
	    for (int n; (n = input.read(b)) != -1;) {
	        out.write(b, 0, n);
	    }
	    return out.toString();
	}
	
}
