package com.syterel.exchange;

/**
 * Specifies the names of user settings.
**/
public enum UserSettingName
{
	/**
	 * Specifies the server name of the Active Directory domain controller.
	**/
	ACTIVE_DIRECTORY_SERVER, 
	
	/**
	 *  Specifies a collection of PrimarySMTPAddress values for many mailboxes.
	**/
	ALTERNATE_MAILBOXES,
	
	/**
	 * Specifies the version number of a client access server.
	**/
    CAS_VERSION,
    
    /**
     * Specifies whether cross-organization sharing is enabled on the server.
    **/
    CROSS_ORGANIZATION_SHARING_ENABLED,
    
    /**
     * Specifies the Exchange Control Panel (ECP) URL fragment for the delivery report.
    **/
    ECP_DELIVERY_REPORT_URL_FRAGMENT,
    
    /**
     * Specifies the ECP URL fragment for email notifications.
    **/
    ECP_EMAIL_SUBSCRIPTIONS_URL_FRAGMENT,
    
    /**
     * Specifies the ECP URL fragment for text message notifications.
    **/
    ECP_TEXT_MESSAGING_URL_FRAGMENT,
    
    /**
     * Specifies the ECP URL fragment for voice mail.
    **/
    ECP_VOICEMAIL_URL_FRAGMENT,
    
    /**
     * Specifies the EWS schemas that are supported by the server.
    **/
    EWS_SUPPORTED_SCHEMAS,
    
    /**
     * Specifies the external URL for the ECP delivery report.
    **/
    EXTERNAL_ECP_DELIVERY_REPORT_URL,
    
    /**
     * Specifies the external URL for email notifications.
    **/
    EXTERNAL_ECP_EMAIL_SUBSCRIPTIONS_URL,
    
    /**
     * Specifies the external URL for SMS text notifications.
    **/
    EXTERNAL_ECP_TEXT_MESSAGING_URL,
    
    /**
     * Specifies the external URL for the ECP.
    **/
    EXTERNAL_ECP_URL,
    
    /**
     * Specifies the external URL for voice mail.
    **/
    EXTERNAL_ECP_VOICEMAIL_URL,
    
    /**
     * Specifies the external URL for EWS
    **/
    EXTERNAL_EWS_URL,
    
    /**
     * Specifies the external Internet Message Access Protocol version 4 (IMAP4) connection settings.
    **/
    EXTERNAL_IMAP4_CONNECTIONS,
    
    /**
     * Specifies the external display name of the server that hosts the mailbox.
    **/
    EXTERNAL_MAILBOX_SERVER,
    
    /**
     * Specifies the authentication methods that can be used when connecting to external mailbox servers.
    **/
    EXTERNAL_MAILBOX_SERVER_AUTHENTICATION_METHODS,
    
    /**
     * Specifies whether an Secure Sockets Layer (SSL) connection to the external mailbox server is required.
    **/
    EXTERNAL_MAILBOX_SERVER_REQUIRES_SSL,
    
    /**
     * Specifies the external URL for the Offline Address Book (OAB).
    **/
    EXTERNAL_OABURL,
    
    /**
     * Specifies the external Post Office Protocol version 3 (POP3) connection settings.
    **/
    EXTERNAL_POP3_CONNECTIONS,
    
    /**
     * Specifies the external Simple Mail Transfer Protocol (SMTP) connections.
    **/
    EXTERNAL_SMTP_CONNECTIONS,
    
    /**
     * Specifies the external URL for Unified Messaging (UM).
    **/
    EXTERNAL_UMURL,
    
    /**
     * Specifies the external URLs for various web client types.
    **/
    EXTERNAL_WEB_CLIENT_URLS,
    
    /**
     * Specifies the internal URL for the ECP delivery report.
    **/
    INTERNAL_ECP_DELIVERY_REPORT_URL,
    
    /**
     * Specifies the internal URL for email notifications.
    **/
    INTERNAL_ECP_EMAIL_SUBSCRIPTIONS_URL,
    
    /**
     * Specifies the internal URL for SMS text notifications.
    **/
    INTERNAL_ECP_TEXT_MESSAGING_URL,
    
    /**
     * Specifies the internal URL for the ECP.
    **/
    INTERNAL_ECP_URL,
    
    /**
     * Specifies the internal URL for voice mail.
    **/
    INTERNAL_ECP_VOICEMAIL_URL,
    
    /**
     * Specifies the internal URL for EWS.
    **/
    INTERNAL_EWS_URL,
    
    /**
     * Specifies the internal IMAP4 connection settings.
    **/
    INTERNAL_IMAP4_CONNECTIONS,
    
    /**
     * Specifies the internal display name of the server that hosts the mailbox.
    **/
    INTERNAL_MAILBOX_SERVER,
    
    /**
     * Specifies the distinguished name (DN) of the server that hosts the mailbox.
    **/
    INTERNAL_MAILBOX_SERVER_DN,
    
    /**
     * Specifies the internal URL for the OAB.
    **/
    INTERNAL_OAB_URL,
    
    /**
     * Specifies the internal POP3 connection settings.
    **/
    INTERNAL_POP3_CONNECTIONS,
    
    /**
     * Specifies the internal name of the remote procedure call (RPC) client server.
    **/
    INTERNAL_RPC_CLIENT_SERVER,
    
    /**
     * Specifies the internal SMTP connections.
    **/
    INTERNAL_SMTP_CONNECTIONS,
    
    /**
     * Specifies the internal URL for UM.
    **/
    INTERNAL_UM_URL,
    
    /**
     * Specifies the internal URLs for various web client types.
    **/
    INTERNAL_WEB_CLIENT_URLS,
    
    /**
     * Specifies the DN of the mailbox that is associated with the user.
    **/
    MAILBOX_DN,
    
    /**
     * Specifies the server name of the public folder server.
    **/
    PUBLIC_FOLDER_SERVER,
    
    /**
     * Specifies the deployment ID of the user.
    **/
    USER_DEPLOYMENT_ID,
    
    /**
     * Specifies the display name of the user.
    **/
    USER_DISPLAY_NAME,
    
    /**
     * Specifies the DN of the user.
    **/
    USER_DN
}
