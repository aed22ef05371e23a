/*
 * Holds shared string constants: attribute and property keys, built-in role names and
 * descriptions, permission names, user status labels, metadata type names, landing page labels and
 * a date-time pattern. All are static, and two values are read from JVM system properties when the
 * class is first loaded.
 */
package com.calrodor.analyzer;

public class AppConstants
{
	
	public static final String applicationResources = "ApplicationResources";
	
	public static final String daoType = "daoType";
	public static final String persistenceProvider = "hibernate";
	public static final String authUrl = "authURL";
	public static final String HTTP_PORT = "httpPort";
	public static final String httpsPort = "httpsPort";
	public static final String secureLoginName = "secureLogin";
	/**
	 * Read once at class load from the running JVM, so it is "\" on Windows and "/" on Unix-like
	 * systems, while pathSeparator below stays '/' everywhere.
	 */
	public static final String fileSeparator = System.getProperty( "file.separator" );
	public static final String underscore = "_";
	/**
	 * The home directory already ends with the separator, so a file name can be appended directly:
	 * a home of /home/app gives "/home/app/".
	 */
	public static final String USER_HOME = System.getProperty( "user.home" ) + fileSeparator;
	public static final String breadcrumbs = "breadcrumbs";
	public static final String clearViewSessionKey = "clearViewSession";
	public static final String userFormName = "userForm";
	public static final String userListName = "userList";
	public static final String registeredRole = "registered";
	public static final String administratorRole = "Administrator";
	public static final String everybodyRole = "Everybody";
	public static final String systemUser = "system";
	public static final String systemUserEmail = "system@vendor.example";
	public static final String userRolesKey = "userRoles";
	public static final String availableRolesKey = "availableRoles";
	public static final String sessionIdKey = "sessionId";
	public static final String CONFIG = "appConfig";
	public static final char pathSeparator = '/';
	public static final String createReportsPermission = "Create Reports";
	public static final String analyzeReportsPermission = "Analyze Reports";
	public static final String administratorRoleDescription = "The \'Administrator\' role is a pre-defined role that cannot be deleted. Users having the administrator role have access to all data and all functionality.";
	public static final String everybodyRoleDescription = "The \'Everybody\' role is a pre-defined role that cannot be deleted. All users are automatically always be assigned to the Everybody role.";
	/**
	 * Unlike their neighbours, these five fields down to versionNumber are not final, so any code
	 * can reassign them and every later reader sees the new value.
	 */
	public static String presentationFieldType = "PresentationField";
	public static String attributeType = "Attribute";
	public static String measureType = "Measure";
	public static String cubeType = "Cube";
	public static String versionNumber = "5";
	public static final String disabledStatus = "Disabled";
	public static final String loginLockedStatus = "Login Locked";
	public static final String passwordExpiredStatus = "Password Expired";
	public static final String activeStatus = "Active";
	public static final String notRegisteredStatus = "Not Registered";
	/**
	 * Index 0 is Sunday, so a java.util.Calendar DAY_OF_WEEK value (Sunday = 1) maps to its name
	 * at that value minus 1.
	 */
	public static final String[] weekDayNames = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	/**
	 * SimpleDateFormat pattern with a 24-hour clock; MM is month and mm is minute.
	 */
	public static final String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
	
	public static final String homePageLandingLabel = "Make Home page my default landing page";
	public static final String dashboardLandingLabel = "Make Dashboard my default landing page";
	/**
	 * Same order as the two labels above: HOME first, then DASHBOARD.
	 */
	public static final String[] landingPageOptions = new String[] { "HOME", "DASHBOARD"};

	public static final String clearViewName = "clearview";
	
}
