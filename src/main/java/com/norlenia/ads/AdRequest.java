/*
 * Builds the query URL for a banner ad request from device identifiers, ad-space settings and
 * optional user profile data, then checks that URL against a table of per-parameter validators.
 * createHTTPrequest drives the flow: buildHTTPrequest calls buildBaseHTTPRequest, which starts
 * from the device fields of createDefaultRequest, and then appends the profile fields. checkUrl
 * parses the result and rejects any unknown key or bad value. Profile values usually come from the
 * nested Builder, which copies its fields into a new AdRequest in getRequest. The static PARAMS
 * map is filled once in the static initializer and must hold every key the builders emit; the last
 * built URL is kept in a shared static field.
 */
package com.norlenia.ads;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.norlenia.location.AbstractLocationManager;
import com.norlenia.request.HTTPRequestBuilder;
import com.norlenia.utils.AdIdUtils;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.JarUtils;
import com.norlenia.utils.Log;
import com.norlenia.utils.Utils;
import com.norlenia.view.BannerRequest;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class for data related to ad request
 */
public final class AdRequest extends BannerRequest implements Serializable {

	public static final boolean DEBUG = false;
	
	/**
	 * Written by each createHTTPrequest call and read by getLastRequest; volatile, so a thread
	 * that reads it sees the latest write. Until the first request is built it holds only a date
	 * string.
	 */
	private static volatile String LAST_REQUEST = new Date().toString();
	
	private static final String GPS               = "gps";
	
	private static final String GENDER            = "gen";
	private static final String BIRTH_DAY         = "dob";
	/**
	 * The birthday is formatted as digits only, so the dob value passes the INTEGER validator
	 * registered for it.
	 */
	private static final String BIRTH_DAY_FORMAT  = "yyyyMMdd";
	private static final String AGE               = "age";
	private static final String KEYWORDS          = "keywords";	
    private static final String MARITAL_STATUS    = "maritalstatus";
    private static final String ETHNICITY         = "ethnicity";
    private static final String INCOME            = "income";
    private static final String EDUCATION         = "education";
    private static final String GENDER_INTEREST   = "gendersought";

    /**
     * Maps each allowed query key to the check its decoded value must pass. checkUrl rejects a
     * request that contains a key missing from this map, so any parameter added to the builders
     * must also be registered in the static block.
     */
    private static final Map<String, Validator> PARAMS = new HashMap<String, Validator>();
    
    /**
     * Sent as the v parameter; Validator.API_VERSION accepts it only while it is four characters
     * long and parses as a number.
     */
    public  static final String VERSION               = "5481";
    
    private static final String PARAM_API_VERSION     = "v";
    private static final String PARAM_AD_SPACE        = "p";
    private static final String PARAM_SITE_TYPE       = "sitetype";             
    private static final String PARAM_BANNER_COUNT    = "num";                  
    private static final String PARAM_FORMAT          = "format";
    private static final String PARAM_IDFA            = "idfa";
    private static final String PARAM_IDFA_TRACKING   = "idfatracking";
    private static final String PARAM_IMEI            = "imei";                 
    private static final String PARAM_DEVICE_ID_SHA1  = "didsha1";              
    private static final String PARAM_DEVICE_ID_MD5   = "didmd5";               
    private static final String PARAM_ANDROID_ID      = "androidid";            
    private static final String PARAM_ANDROID_ID_SHA1 = "dpidsha1";             
    private static final String PARAM_ANDROID_ID_MD5  = "dpidmd5";              
    private static final String PARAM_MAC_MD5         = "macmd5";               
    private static final String PARAM_MAC_SHA1        = "macsha1";              
    private static final String PARAM_UID             = "uid";                  
    private static final String PARAM_CARRIER         = "op";               
    private static final String PARAM_CARRIER_CODE    = "carriercode";          
    private static final String PARAM_NET_TYPE        = "connectiontype";                                
    private static final String PARAM_HEIGHT          = "h";
    private static final String PARAM_WIDTH           = "w";
    private static final String PARAM_RESOLUTION      = "resolution";           
    private static final String PARAM_TESTING         = "testmode";             
    private static final String PARAM_DISPLAYED_NAME  = "displayname";          
    private static final String PARAM_APP_NAME        = "appname";              
    private static final String PARAM_PERMISSIONS     = "permissions";          
    
    private static final String DEVICE_MAKE           = "devicemake";
    private static final String DEVICE_MODEL          = "devicemodel";
    
    /**
     * getServerUrl chooses between these two base URLs from the testing flag.
     */
    private static final String URL_PRODUCTION_SERVER = "https://ads.example/mob?";
    private static final String URL_TEST_SERVER       = "https://ads-test.example/api/service/mob?";
        
    private static final String TAG = "NORLENIA:AdRequest";
    
    /**
     * A location set directly on this request; chooseLocation prefers it to the one from the
     * location manager. setGps ignores null, so once set it is never cleared through that setter.
     */
    private Location gps;
       
    private Date birthDay;    
    private Integer age;    
    private List<String> keywords;
    
    private Gender gender;
    private Ethnicity ethnicity;
    private MaritalStatus maritalStatus;
    private Income income;
    private Education education;
    private GenderInterest genderInterest;

    /**
     * Upper bound on builds in createHTTPrequest; after this many failed checks the last built URL
     * is returned anyway.
     */
    private static int REQUEST_BUILD_RETRY_COUNT = 5;
       
    /**
     * A check on one URL-decoded query value, looked up by key in PARAMS during checkUrl.
     */
    private interface Validator{
    	
    	/**
    	 * Used for keys whose values, such as identifiers, names and hashes, get no format check.
    	 */
    	public static final Validator TRUE = new Validator() {
			
			@Override
			public boolean validate(String value) {
				return true;
			}
		};
		
    	public static final Validator INTEGER = new Validator() {
			
			@Override
			public boolean validate(String value) {
				return validateInteger(value);
			}
		};
		
		public static final Validator BOOLEAN = new Validator() {
			
			@Override
			public boolean validate(String value) {
				try{				
					Boolean.valueOf(value);
					return true;
				}catch(Exception e){
					return false;
				}
			}
		};
		
		/**
		 * Example: "5481" passes; "548" fails the length test and "54a1" fails the parse.
		 */
		public static final Validator API_VERSION = new Validator() {
			
			@Override
			public boolean validate(String value) {
				
				if(value.length() != 4)
					return false;				
				else
					return validateInteger(value);
			
			}
		};
		
		/**
		 * Only the literal "2" is accepted, which is the value createDefaultRequest sends.
		 */
		public static final Validator SITE_TYPE = new Validator() {
			
			@Override
			public boolean validate(String value) {				
				return value.equals("2");
			}
		};
		
		
		
		/**
		 * Matching is exact and case-sensitive. The format argument of createHTTPrequest is added
		 * unchanged, so any other caller value makes the check fail.
		 */
		public static final Validator FORMAT = new Validator() {
			
			@Override
			public boolean validate(String value) {				
				return "standard".equals(value) || "interstitial".equals(value) || "floating".equals(value) || "vast_2_0".equals(value);
			}
		};		
		
		/**
		 * buildBaseHTTPRequest sends 0 when ad tracking is limited and 1 when it is not; no other
		 * value passes.
		 */
		public static final Validator IDFA_TRACKING = new Validator() {
			
			@Override
			public boolean validate(String value) {
				return "1".equals(value) || "0".equals(value);
			}
		};	
		
		public static final Validator CARRIER_CODE = new Validator() {
			
			@Override
			public boolean validate(String value) {
				// Needs exactly two numeric parts around a single dash: "123-45" passes, while
				// "12345", "1-2-3" and "123-" fail, the last because split drops the trailing
				// empty part.
				String[] split = value.split("-");
				if (split.length != 2)
					return false;
				
				return (validateInteger(split[0]) && validateInteger(split[1]));
			}
		};
		
		/**
		 * Accepts only the wire codes returned by Gender.toString, so a new enum constant is
		 * accepted without any change here. The five validators that follow work the same way for
		 * their own enums.
		 */
		public static final Validator GENDER = new Validator() {
			
			@Override
			public boolean validate(String value) {
				boolean contains = false;
				Gender[] values = Gender.values();
				for (Gender gender : values) {
					if (value.equals(gender.toString())) {
						contains = true;
						break;
					}
				}
				return contains;
			}
		};
		
		public static final Validator ETHNICITY = new Validator() {
			
			@Override
			public boolean validate(String value) {
				boolean contains = false;
				Ethnicity[] values = Ethnicity.values();
				for (Ethnicity element : values) {
					if (value.equals(element.toString())) {
						contains = true;
						break;
					}
				}
				return contains;
			}
		};
		
		public static final Validator INCOME = new Validator() {
			
			@Override
			public boolean validate(String value) {
				boolean contains = false;
				Income[] values = Income.values();
				for (Income element : values) {
					if (value.equals(element.toString())) {
						contains = true;
						break;
					}
				}
				return contains;
			}
		};
		
		public static final Validator EDUCATION = new Validator() {
			
			@Override
			public boolean validate(String value) {
				boolean contains = false;
				Education[] values = Education.values();
				for (Education element : values) {
					if (value.equals(element.toString())) {
						contains = true;
						break;
					}
				}
				return contains;
			}
		};
		
		public static final Validator MARITAL_STATUS = new Validator() {
			
			@Override
			public boolean validate(String value) {
				boolean contains = false;
				MaritalStatus[] values = MaritalStatus.values();
				for (MaritalStatus element : values) {
					if (value.equals(element.toString())) {
						contains = true;
						break;
					}
				}
				return contains;
			}
		};
		
		public static final Validator GENDER_INTEREST = new Validator() {
			
			@Override
			public boolean validate(String value) {
				boolean contains = false;
				GenderInterest[] values = GenderInterest.values();
				for (GenderInterest element : values) {
					if (value.equals(element.toString())) {
						contains = true;
						break;
					}
				}
				return contains;
			}
		};
		
		/**
		 * Expects "lat,lng" as chooseLocation writes it, e.g. "52.5,13.4". A value with fewer than
		 * two parts raises an index exception, which is caught and reported as false; parts after
		 * the second are ignored.
		 */
		public static final Validator GPS = new Validator() {
			
			@Override
			public boolean validate(String value) {
				String[] latLng = value.split(",");
				try {
					Double.valueOf(latLng[0]);
					Double.valueOf(latLng[1]);
				} catch (Exception e) {
					return false;
				}
				return true;
			}
		};
		
		public boolean validate(String value);
		
	}
    
    /**
     * Defaults to true. disableLocation and enableLocation toggle it, and chooseLocation sends no
     * location while it is false.
     */
    private boolean mAllowLocation = true;
    
    static{
    	// A key not listed here makes checkUrl fail the whole request. The date parameter is added
    	// only to the copy stored in LAST_REQUEST, which never reaches checkUrl.
    	PARAMS.put(PARAM_API_VERSION		,  Validator.API_VERSION);
    	PARAMS.put(PARAM_AD_SPACE		    ,  Validator.INTEGER);
    	PARAMS.put(PARAM_SITE_TYPE		    ,  Validator.SITE_TYPE);
    	PARAMS.put(PARAM_BANNER_COUNT	    ,  Validator.INTEGER);
    	PARAMS.put(PARAM_FORMAT			    ,  Validator.FORMAT);
    	PARAMS.put(PARAM_IDFA				,  Validator.TRUE);
    	PARAMS.put(PARAM_IDFA_TRACKING	    ,  Validator.IDFA_TRACKING);
    	PARAMS.put(PARAM_IMEI				,  Validator.TRUE);
    	PARAMS.put(PARAM_DEVICE_ID_SHA1	    ,  Validator.TRUE);
    	PARAMS.put(PARAM_DEVICE_ID_MD5	    ,  Validator.TRUE);
    	PARAMS.put(PARAM_ANDROID_ID	        ,  Validator.TRUE);
    	PARAMS.put(PARAM_ANDROID_ID_SHA1	,  Validator.TRUE);
    	PARAMS.put(PARAM_ANDROID_ID_MD5	    ,  Validator.TRUE);
    	PARAMS.put(PARAM_MAC_MD5	        ,  Validator.TRUE);
    	PARAMS.put(PARAM_MAC_SHA1	        ,  Validator.TRUE);
    	PARAMS.put(PARAM_UID	            ,  Validator.TRUE);
    	PARAMS.put(PARAM_CARRIER	        ,  Validator.TRUE);
    	PARAMS.put(PARAM_CARRIER_CODE	    ,  Validator.CARRIER_CODE);
    	PARAMS.put(PARAM_NET_TYPE	        ,  Validator.TRUE);
    	PARAMS.put(PARAM_HEIGHT 	        ,  Validator.INTEGER);
    	PARAMS.put(PARAM_WIDTH 		        ,  Validator.INTEGER);
    	PARAMS.put(PARAM_RESOLUTION 		,  Validator.TRUE);
    	PARAMS.put(PARAM_TESTING 		    ,  Validator.BOOLEAN);
    	PARAMS.put(PARAM_DISPLAYED_NAME 	,  Validator.TRUE);
    	PARAMS.put(PARAM_APP_NAME 		    ,  Validator.TRUE);
    	PARAMS.put(PARAM_PERMISSIONS 		,  Validator.TRUE);
    	PARAMS.put(DEVICE_MODEL 		    ,  Validator.TRUE);
    	PARAMS.put(DEVICE_MAKE 		        ,  Validator.TRUE);
    	PARAMS.put(BIRTH_DAY 		        ,  Validator.INTEGER);
    	PARAMS.put(AGE 		                ,  Validator.INTEGER);
    	PARAMS.put(KEYWORDS 		        ,  Validator.TRUE);
    	PARAMS.put(GENDER 		            ,  Validator.GENDER);
    	PARAMS.put(INCOME 		            ,  Validator.INCOME);
    	PARAMS.put(ETHNICITY 		        ,  Validator.ETHNICITY);
    	PARAMS.put(EDUCATION 		        ,  Validator.EDUCATION);
    	PARAMS.put(GENDER_INTEREST 		    ,  Validator.GENDER_INTEREST);
    	PARAMS.put(MARITAL_STATUS		    ,  Validator.MARITAL_STATUS);
    	PARAMS.put(GPS                      ,  Validator.GPS);
    }
    
    
    /**
     * Constructs an AdRequest object
     */
    protected AdRequest() {
    }
    
    /**
     * Builds the request and validates it with checkUrl, rebuilding up to
     * REQUEST_BUILD_RETRY_COUNT times in total, and each pass calls the builders again. If every
     * attempt fails, the last URL is still returned, so the caller gets a URL that failed checkUrl
     * rather than null.
     */
    @Override
	protected String createHTTPrequest(Context context, Dimension imageSize, String externalId, int bannerCount, String format, boolean testing) {
		String request = "";
		
		// Any Error thrown while JarUtils initialises is swallowed, so the request is still built.
		try{
			JarUtils.init(context);
		}catch(Error e){
			// nothing to do here
		}
		// Counts failed checks only. With the limit of 5 there are at most five builds: for
		// example, four failures followed by a pass stop after the fifth build.
		int tryCount = 0;
				
		while (true) {
			request = buildHTTPrequest(context, imageSize, externalId, bannerCount, format, testing);
			if (checkUrl(request)) {
				break;
			}else{
				tryCount++;
			}
			if (tryCount >= REQUEST_BUILD_RETRY_COUNT)
				break;
		}			
		
		// Only the stored copy gets the trailing date=HH:mm:ss time of day; the returned request
		// does not.
		LAST_REQUEST = request + "&date=" + new SimpleDateFormat("HH:mm:ss").format(new Date());
		return request;
	}

    /**
     * Builds the base part of the http request.
     * @return {@link HTTPRequestBuilder} builder of the request
     */
    private HTTPRequestBuilder buildBaseHTTPRequest(Context context, Dimension imageSize, String externalId, int bannerCount, String format, boolean testing) {
        HTTPRequestBuilder url = createDefaultRequest(context, testing);
        
        // Stays null without a context, and in that case the uid is derived from the Android id.
        String idfa = null;
        
        try {
            url.add(PARAM_AD_SPACE, externalId)
                    .add(PARAM_BANNER_COUNT, bannerCount + "")
                    .add(PARAM_FORMAT, format)
                    .add(PARAM_TESTING, Boolean.toString(testing));
            
            if (context != null) {
            	AdIdUtils.GoogleAdState googleAdState = AdIdUtils.getGoogleAdState(context);
            	
            	idfa = googleAdState.getIdfa();
                url.add(PARAM_IDFA, googleAdState.getIdfa());
                if (googleAdState.isLimitAd() != null) {
                    // When isLimitAd is true, tracking is limited and 0 is sent; when it is false,
                    // 1 is sent. A null answer leaves the key out.
                    url.add(PARAM_IDFA_TRACKING, googleAdState.isLimitAd() ? 0 : 1);
                }
            }
            // The uid comes from the Android id when no advertising id is known or extended ids
            // are allowed; otherwise it comes from the advertising id.
            url.add(PARAM_UID, DeviceUtils.getUuid(context, idfa == null || AdIdUtils.isExtendedIdsAllowed(context) ? DeviceUtils.getAndroidId(context) : idfa));
            if (imageSize != null) {
                url.add(PARAM_HEIGHT,  String.valueOf(imageSize.getHeight()))
                        .add(PARAM_WIDTH, String.valueOf(imageSize.getWidth()));
                        
            }
        } catch (UnsupportedEncodingException e) {
        }
        try{
        	// The space id is masked before logging, so "12345" is logged as "***45", and a
        	// missing size is logged as null. A RuntimeException from logging is ignored, so it
        	// cannot stop the request.
        	Log.info(TAG, "Requesting banner: " + ((imageSize != null) ? (imageSize.getWidth() + "x" + imageSize.getHeight()) : null) + ", testmode=" + testing + ", spaceID=" + getHiddenSpaceId(externalId));
        }catch(RuntimeException e){}
        return url;
    }

    /**
     * Builds the http request. 
     * @return {@link String} generated http request
     */
    private String buildHTTPrequest(Context context, Dimension imageSize, String externalId, int bannerCount, String format, boolean testing) {
        // Profile fields are appended after the base device and ad-space fields built above.
        HTTPRequestBuilder builder = buildBaseHTTPRequest(context, imageSize, externalId, bannerCount, format, testing);
        try {            
            builder.add(AGE, age)
            		.add(GPS, chooseLocation(context))
                    .add(KEYWORDS, Utils.collectionToString(keywords))
                    .add(EDUCATION, education)
                    .add(ETHNICITY, ethnicity)
                    .add(MARITAL_STATUS, maritalStatus)
                    .add(GENDER, gender)
                    .add(GENDER_INTEREST, genderInterest)
                    .add(INCOME, income);
            if (birthDay != null) {
                // A new formatter is made on each call, so no SimpleDateFormat is shared, since
                // that class is not thread-safe. The pattern yields eight digits, four for the
                // year and two each for the month and day.
                SimpleDateFormat sdf = new SimpleDateFormat(BIRTH_DAY_FORMAT);
                builder.add(BIRTH_DAY, sdf.format(birthDay));
            }
        } catch (UnsupportedEncodingException e) {
        }
        
        return builder.build();
    }
    
	/**
	 * A location set on the request wins over AbstractLocationManager's. Without a context, or
	 * after disableLocation, no location is sent, even if one was set. The "lat,lng" output
	 * matches Validator.GPS.
	 */
	private String chooseLocation(Context context) {
		if (context == null || !mAllowLocation)
			return null;
		
		Location locationToCheck = this.gps == null 
				? AbstractLocationManager.getLocation(context) : this.gps;

        // For example, latitude 52.5 and longitude 13.4 give "52.5,13.4".
        return locationToCheck != null ? (locationToCheck.getLatitude() + "," + locationToCheck.getLongitude()) : null;

	}

    /**
     * Checks if the generated request complies with specification
     * @param url - the request
     * @return {@code true} if request is valid, {@code false} otherwise
     */
    public static boolean checkUrl(String url){
    	// Starts true and is cleared by any bad pair. The loop keeps going after a failure, so
    	// each bad parameter gets its own log line.
    	boolean result = true;
    	
    	try{
    		// new URL throws for a malformed string, and the catch below turns that into false.
    		String query = new URL(url).getQuery();
    		
    		if(query == null){
    			Log.error_(TAG, "ERROR - request without query: " + url);
				return false;
    		}else{
		    	String[] params = query.split("&");
		    	
		    	for(String param : params){
		    		// A pair must split into exactly two parts. An empty value such as "p=" gives
		    		// one part, because split drops trailing empties, and an unencoded '=' inside
		    		// a value gives three, so both fail.
		    		String[] pair = param.split("=");
		    		if(pair.length != 2){
		    			Log.error_(TAG, "Illegal param pare in query: " + param);
		    			result = false;
		    		}else{
		    			Validator validator = PARAMS.get(pair[0]);
		    			if(validator == null){
		    				Log.error_(TAG, "Unexpected param: " + pair[0]);
		    				result = false;
		    			}else{
		    				// Values are URL-decoded as UTF-8 before validation, so "52.5%2C13.4"
		    				// is checked as "52.5,13.4".
		    				if (!validator.validate(URLDecoder.decode(pair[1], "utf-8"))){
		    					Log.error_(TAG, "Unexpected param '" + pair[0] + "' value: " + pair[1]);
			    				result = false;
		    				}
		    			}	
		    		}
		    	} 		
    		}
    		
    	}catch(Exception e){
    		// Any exception here, including one from decoding or from a validator, marks the
    		// request invalid.
    		Log.error_(TAG, "Unparseable request: " + url);
    		result = false;
    	}
    	
    	return result;
    }
    
    /**
     * Get server URL according given mode
     * @param testing - flag for test mode
     * @return {@link String} url to server
     */
    protected String getServerUrl(boolean testing){
    	// Test mode chooses the test server here as well as sending the testmode parameter from
    	// buildBaseHTTPRequest.
    	return  testing ? URL_TEST_SERVER : URL_PRODUCTION_SERVER;
    }
    
    /**
     * Generate default part of request - common for all requests
     * @return {@link HTTPRequestBuilder} object from which request can be generated/build
     */
    private HTTPRequestBuilder createDefaultRequest(Context context, boolean testing){
    	
    	String server = getServerUrl(testing);
    	
    	HTTPRequestBuilder defaultRequest = new HTTPRequestBuilder(server);
    	try {
			// These are the device and app fields shared by every request, and each key here is
			// registered in PARAMS. The site type is fixed at "2", the only value SITE_TYPE
			// accepts.
			defaultRequest
			  				.add(DEVICE_MAKE      , DeviceUtils.getDevicemake())
			  				.add(DEVICE_MODEL     , Build.MODEL)
			  				.add(PARAM_API_VERSION, VERSION)
			  				.add(PARAM_SITE_TYPE  , "2")
			  				.add(PARAM_ANDROID_ID , DeviceUtils.getAndroidId(context))
			  				.add(PARAM_ANDROID_ID_SHA1 , DeviceUtils.getDpidSHA1(context))
			  				.add(PARAM_ANDROID_ID_MD5 , DeviceUtils.getDpidMD5(context))
			  				.add(PARAM_IMEI       , DeviceUtils.getDeviceIMEI(context))
			  				.add(PARAM_DEVICE_ID_SHA1 , DeviceUtils.getDidSHA1(context))
			  				.add(PARAM_DEVICE_ID_MD5 , DeviceUtils.getDidMD5(context))
			  				.add(PARAM_MAC_MD5    , DeviceUtils.getMacMD5(context))
			  				.add(PARAM_MAC_SHA1   , DeviceUtils.getMacSHA1(context))
			  				.add(PARAM_APP_NAME   , DeviceUtils.getPackageName(context))
			  				.add(PARAM_DISPLAYED_NAME, DeviceUtils.getDisplayedName(context))
			  				.add(PARAM_CARRIER    , DeviceUtils.getCarrierName(context))
			  				.add(PARAM_CARRIER_CODE,       DeviceUtils.getCarrierCode(context))
			  				.add(PARAM_NET_TYPE    , DeviceUtils.getNetworkType(context))
			  				.add(PARAM_RESOLUTION, DeviceUtils.getDeviceDensityPrefix(context))
			  				.add(PARAM_PERMISSIONS, DeviceUtils.getPermissions(context));
		} catch (UnsupportedEncodingException e) {
		}
    	
        return defaultRequest;
    }
        
    /**
     * Get the last generated request
     * @return {@link String} request
     */
    @Deprecated
    public static String getLastRequest(){
    	return LAST_REQUEST;
    }
        
    /**
     * Masks all but the last two characters. An empty string or a single character becomes "*",
     * and two characters keep only the second, so "42" becomes "*2".
     */
    private static String getHiddenSpaceId(String spaceId) {
        if (spaceId == null) {
            return null;
        }
        int length = spaceId.length();
        if (length <= 1) {
            return "*";
        }
        if (length == 2) {
            return "*" + spaceId.substring(1);
        }
        // This is the number of leading characters to hide, and substring(length) keeps the last
        // two, so "123456" becomes "****56".
        length = spaceId.length() - 2;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            result.append("*");
        }
        result.append(spaceId.substring(length));
        return result.toString();
    }
    
    /**
     * Checks if provided string is a correct {@link Long} value
     * @return {@code true} if string is a correct {@link Long} value
     */
    static boolean validateInteger(String value){
    	// Any value in the long range passes, negatives included, while larger numbers fail. A
    	// null value makes parsing throw NumberFormatException and so returns false.
    	try{
    		Long.valueOf(value);
    	}catch(NumberFormatException e){
    		return false;
    	}
    	return true;
    }
    
    /**
     * Disable the usage of location during an ad request
     */
    public void disableLocation() {
    	// Affects only builds made after this call: chooseLocation then returns null even if a
    	// location was set.
    	this.mAllowLocation  = false;
    }
    
    /**
     * Enable the usage of location during an ad request
     */
    public void enableLocation() {
    	this.mAllowLocation  = true;
    }
    
    @Override
    public boolean isLocationEnabled() {
    	return this.mAllowLocation;
    }
    
    /**
     * Get user's age
     * @return {@link Integer} age
     */
    public Integer getAge() {
		return age;
	}

    /**
     * Get user's birth day
     * @return the birthDay {@link Date} 
     */
	public Date getBirthDay() {
		return birthDay;
	}

	/**
     * Get user's gender
     * @return {@link Gender} gender
     */
	public Gender getGender() {
		return gender;
	}

	/**
     * Get user's GPS location
     * @return {@link Location} location
     */
	public Location getGps() {
		return gps;
	}

	/**
     * Get user's keywords
     * @return {@link List} keywords
     */
	public List<String> getKeywords() {
		return keywords;
	}

	/**
     * Set user's age
     *@param age to set
     */
	public void setAge(Integer age) {
		this.age = age;
	}

	/**
     * Set user's birth day
     *@param birthDay to set
     */

	public void setBirthDay(Date birthDay) {
		this.birthDay = birthDay;
	}

	/**
     * Set user's gender
     *@param gender to set
     */
	public void setGender(Gender gender) {
		this.gender = gender;
	}

	/**
	 * Set user's GPS location
	 * @param gps to set
	 */
	@Override
	public void setGps(Location gps) {
		// A null argument is ignored, so a stored location can be replaced but not cleared here;
		// disableLocation stops it from being sent.
		if (gps != null)
			this.gps = gps;
	}

	/**
     * Set user's keywords
     *@param keywords to set
     */
	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}
	
	/**
	 * Represents possible gender values
	 *
	 */
	public enum Gender {

		/**
		 * toString returns the short wire code that Validator.GENDER compares against.
		 */
		MALE("m"), FEMALE("f"), OTHER("u");

		private final String value;

		private Gender(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Represents possible ethnicity values
	 *
	 */
	public enum Ethnicity {
		/**
		 * toString returns the wire code, and Validator.ETHNICITY accepts exactly these strings.
		 */
		WHITE("white"), MIDDLE_EASTERN("middleeastern"), 
		BLACK("black"), LATINO("latino"), SOUTH_ASIAN("southasian"),
		ORIENTAL("oriental"), OTHER("other");

		private final String value;

		private Ethnicity(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Represents possible marital status values
	 *
	 */
	public enum MaritalStatus {
		SINGLE("s"), MARRIED("m"), DIVORCED("d");

		private final String value;

		private MaritalStatus(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Represents possible income status values
	 *
	 */
	public enum Income {
		/**
		 * Validator.INCOME matches these exact spellings, so changing a code also changes what
		 * checkUrl allows.
		 */
		LESS_THAN_15("lt15"), FROM_15_TO_25("15to24"), FROM_25_TO_40("25to39"), FROM_40_TO_60("40to59"),
		FROM_60_TO_75("60to75"), FROM_75_TO_100("75to100"), MORE_THAN_100("mt100");

		private final String value;

		private Income(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Represents possible education status values
	 *
	 */
	public enum Education {
		SECONDARY_UNFINISHED("ltsecondary"), SECONDARY("secondary"), UNIVERSITY("university"), ADVANCED("advanced");

		private final String value;

		private Education(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * Represents possible gender interest status values
	 *
	 */
	public enum GenderInterest {
		MALE("m"), FEMALE("f"), BOTH("b");

		private final String value;

		private GenderInterest(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	/**
	 * The {@code AdRequest} builder class
	 *
	 */
	public static class Builder {
		
		/**
		 * These fields mirror the profile fields of the request one to one, and getRequest copies
		 * them across.
		 */
		private Gender mGender;
		private Ethnicity mEthnicity;
		private Income mIncome;
		private Education mEducation;
		private MaritalStatus mMaritalStatus;
		private GenderInterest mGenderInterest;
		
        private List<String> mKeywords;
        private Integer mAge;
        private Date mBirthDay;
        private Location mGps;
        
		/**
		 * Add a keyword to the list of keyword on user's profile
		 * @param keyword to add
		 * @return {@code Builder} builder instance for later use
		 */
		public Builder addKeyword(String keyword) {
			// The list is created on first use, and a keyword already present is skipped, so
			// keywords added this way hold no duplicates. setKeywords replaces the whole list.
			if (mKeywords == null)
				mKeywords = new LinkedList<String>();
			if (!mKeywords.contains(keyword))
				mKeywords.add(keyword);
			return this;
		}

		/**
		 * Build the {@code AdRequest} object with provided properties
		 * @return {@code AdRequest} request instance
		 */
		public AdRequest getRequest() {
			// Fields are assigned directly. The keyword list is the same object the builder holds,
			// so later addKeyword calls on this builder also change requests already returned,
			// until setKeywords swaps in a new list.
			AdRequest request = new AdRequest();
			
			request.keywords           = mKeywords;
            request.age                = mAge;
            request.birthDay           = mBirthDay;
            request.gender             = mGender;
            request.income             = mIncome;
            request.ethnicity          = mEthnicity;
            request.education          = mEducation;
            request.genderInterest     = mGenderInterest;
            request.maritalStatus      = mMaritalStatus;
            // Assigned directly rather than through setGps, so a null leaves the field null and
            // chooseLocation falls back to the location manager.
            request.gps                = mGps;
            
			return request;
		}

		/**
		 * Set age
		 * @param age to set
		 * @return {@code Builder} builder instance for later use
		 */
		public Builder setAge(Integer age) {
			mAge = age;
			return this;
		}

		/**
		 * Set birth day
		 * @param birthDay to set
		 * @return {@code Builder} builder instance for later use
		 */
		public Builder setBirthDay(Date birthDay) {
			mBirthDay = birthDay;
			return this;
		}

		/**
		 * Set education
		 * @param education status to set
		 * @return {@code Builder} builder instance for later use
		 */
		public Builder setEducation(Education education) {
			mEducation = education;
			return this;
		}

		/**
		 * Set ethnicity
		 * @param status to set
		 * @return {@code Builder} builder instance for later use
		 */
		public Builder setEthnicity(Ethnicity status) {
			mEthnicity = status;
			return this;
		}

		/**
		 * Set user's gender
		 * @param gender to set
		 * @return {@code Builder} builder instance for later use
		 */
		public Builder setGender(Gender gender) {
			mGender = gender;
			return this;
		}

		/**
		 * Set user's gender interest
		 * @param genderInterest to set
		 * @return {@code Builder} builder instance for later use
		 */
		public Builder setGenderInterest(GenderInterest genderInterest) {
			mGenderInterest = genderInterest;
			return this;
		}
		
		/**
		 * Set user's GPS location
		 * @param gps location to set to set
		 * @return {@code Builder} builder instance for later use
		 */
		public Builder setGps(Location gps) {
			// Unlike AdRequest.setGps, a null here is stored and clears a location set earlier on
			// this builder.
			mGps = gps;
			return this;
		}

		/**
		 * Set income status
		 * @param income to set
		 * @return {@code Builder} builder instance for later use
		 */
		public Builder setIncome(Income income) {
			mIncome = income;
			return this;
		}

		/**
		 * Set the list of keywords on user's profile
		 * @param keywords to set
		 * @return {@code Builder} builder instance for later use
		 */
		public Builder setKeywords(Collection<String> keywords) {
			// The ArrayList copy keeps later changes to the caller's collection out of the
			// request. Duplicates are kept, unlike with addKeyword, and a null argument throws
			// NullPointerException.
			mKeywords = new ArrayList<String>(keywords);
			return this;
		}

		/**
		 * Set marital status
		 * @param status to set
		 * @return {@code Builder} builder instance for later use
		 */
		public Builder setMaritalStatus(MaritalStatus status) {
			mMaritalStatus = status;
			return this;
		}
	}
}
