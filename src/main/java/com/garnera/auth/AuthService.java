package com.garnera.auth;

import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * RightsManagement auth helper class
 */
public class AuthService {

    private static final String FILE = "AuthService.java";

    private static final String domainName;

    private static final String ALL_APPS_GRP_NAME  = "all_app";
    private static final String SYS_ZONES_GRP_NAME = "sys_zone";
    
    private static final Logger logger = Logger.getLogger("Auth");

    private String popupMessage = null;

    
    native boolean mot_JNI_AAA_IsProcessUserInGroupW( String szDomainName, String szGroupName );

    static {

    	domainName = System.getenv("USERDNSDOMAIN");
    }
    
    /**
     * This function performs authentication for client application
     * <p>
     * If authentication is success the function will return 
     * <code>true</code> otherwise it will return <code>false</code> 
     * and will set the popup message that the application should 
     * show to the user regarding the type of failure.
     * The popup message can be retrieved from the 
     * <code>getPopupMessage()</code> function
     * </p> 
     *	
     * @param  appName application name to check against
     * @return result 
     *
     */	
    public boolean validateAppStart(String appName) {
        
        logger.debug( FILE + " : Entering validateAppStart" + appName );
        popupMessage = null;
        boolean result = true;
    	
    	if (true == this.isInAstroDomain()) {
    		try {
    			System.loadLibrary("aaaLibWrapper");
    			
    			if(false == isInCorrectAppGroup(appName))
    			{ 
    				popupMessage = "The user does not have permissions to run the application.";
    				result = false;
    			}
    		}
            catch( UnsatisfiedLinkError e ) {
                
            	if (-1 != e.getMessage().indexOf("Can't find dependent libraries")) {
                    logger.error(FILE + " : Linking error" + e);
                            
                    popupMessage = "Application is missing AAA library. \n In order to apply Role Based Access Control (RBAC) functionality install the AAA library.";
                    }
                    else {
                    logger.error(FILE + " : aaaLibWrapper.dll problem" + e);
                    popupMessage = "Application is missing the aaaLibWrapper.dll library. \n In order to apply Role Based Access Control (RBAC) functionality fix the application installation.";
                    }
                result = false;
            }
    	}
        logger.debug( FILE + " : Exiting validateAppStart " + result );        	
    	return result;
    }

    
   
    
    /**
     * This function checks which domain the application is running on
     * <p>
     * The check is done by checking if the TXT record of "addn." 
     * contains a record of the current domain.
     * </p> 
     *	
     * @return - <code>true</code> if running on Astro domain 
     * 			 <code>false</code> otherwise
     *
     */
    private boolean isInAstroDomain() {
        
        logger.debug( FILE + " : Entering isInAstroDomain");

        boolean result = false;
        
        if ( null != domainName ) {
            
            try {
                
                result = isDomainInTxtEntry(domainName);
            }
            catch ( Exception e ) {
                
                logger.debug( FILE + " - isInAstroDomain - " + e.getMessage() );
            }
        }
        
        logger.debug( FILE + " : Exiting isInAstroDomain" + result );

        return result;
    }
    
    
    /**
     * This function searches for <code>domain</code> inside TXT record "addn."
     * <p>
     * The check is done by checking if the TXT record of "addn." 
     * contains a record of the current domain.
     * </p> 
     *	
     * @param  domain the domain we want to search for
     * @return - <code>true</code> if <code>domain</code> was found in TXT record of "addn."
     * 			 <code>false</code> otherwise
     *
     */
    private boolean isDomainInTxtEntry(String domain) throws UnknownHostException, TextParseException {
        
        logger.debug( FILE + " : Entering isDomainInTxtEntry" );
        
        boolean result = false;
        
        Lookup lookup = new Lookup ("addn.", Type.TXT);
        lookup.setResolver(new SimpleResolver());
        lookup.setCache(null);
        
        Record[] records = lookup.run();
        if(lookup.getResult() == Lookup.SUCCESSFUL)
        {
            for (Record record : records) {
                
                if(record instanceof TXTRecord) {
                	
                	TXTRecord txt = (TXTRecord) record;
                	
                	if(txt.getName().toString().equalsIgnoreCase("addn."))
                	{
                		for(String txtString : txt.getStrings()) {
                		
                			if(txtString.equalsIgnoreCase(domain))
                			{
                				result = true;
                			}
                		}
                		
                		if(false == (result))
                		{
                			logger.debug(FILE + " - different domain name in addn. TXT record");
                		}
                	}
                	else
                	{
                		logger.debug(FILE + " - no addn. record found");
                	}
                }
                else
                {
                	logger.debug(FILE + " - no TXT record found");
                }
            }
            
        }
        else if(lookup.getResult() == Lookup.HOST_NOT_FOUND)
        {
            logger.debug(FILE + " - no DNS host found");
        }
        else {
        	logger.debug(FILE + " - could not connect with DNS server");
        }
        
        logger.debug( FILE + " : Exiting isDomainInTxtEntry - " + result );
        
        return result;
    }
    	
    
    /**
     * This function checks that the user belongs to the 
     * <code>groupName</code> in <code>domainName</code> Domain.
     * <p>
     * The function will return <code>TRUE</code> only if the user belongs
     * to the <code>groupName</code> in <code>domainName</code> domain.
     * </p> 
     * NOTE:
     * If the user belongs to the <code>all_app</code> group in Domain the check will 
     * return True
     *	
     * @param  groupName 	The name of the group we want to check our member
     * @return result 
     *
     */	

        private boolean isInCorrectAppGroup(String groupName) {

        logger.debug( FILE + " : Entering isInCorrectAppGroup()");
         
        boolean result = false;

        if(true == mot_JNI_AAA_IsProcessUserInGroupW(this.domainName, groupName) )
        {
             logger.debug( FILE + " : User is a member of " + groupName + " group.");
             result = true;
        }
        else                                         
        {
            logger.debug( FILE + " : User is not a member of "+groupName+" group.");
            if(true == mot_JNI_AAA_IsProcessUserInGroupW(this.domainName, ALL_APPS_GRP_NAME) )
            {
                 logger.debug( FILE + " : User is a member of "+ALL_APPS_GRP_NAME+" group.");
                 result = true;
            }   
            else
            {
                logger.debug( FILE + " : User is not a member of "+ALL_APPS_GRP_NAME+" group.");
            }
        }

        logger.debug( FILE + " : Exiting isInCorrectAppGroup - " + result );    	 
        return result;
    } 
    
    /**
     * Retrieves popupMessage. If this value is not null the Client application should
     * display this message to the user.
     * 
     * @return the popupMessage
     */
    public String getPopupMessage() {
        return popupMessage;
    }
}
