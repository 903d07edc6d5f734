/* Stand-in for the banner SDK's failed ad request (see MobFoxView). */
package com.mobfox.sdk;

public class RequestException extends Exception
{
}
