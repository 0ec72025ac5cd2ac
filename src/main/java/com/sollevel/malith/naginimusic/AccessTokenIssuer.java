/*
 * Holds one token from construction and returns it while it is fresh; a null token or an expired
 * window sends each call to LoadStaticFields.getAccessToken() instead.
 */
package com.sollevel.malith.naginimusic;

class AccessTokenIssuer {

    private String accessToken;
    private long validity=0;
    private long setTime;
    boolean isValid=false;

    AccessTokenIssuer(String token, long timeToLive)
    {
        accessToken=token;
        // The token is treated as expired after 60% of its lifetime.
        validity=(long)(0.6*timeToLive);

        if (token==null)
        {
            isValid=false;
        }
        else
        {
            setTime=System.currentTimeMillis();
            isValid=true;
        }
    }

    synchronized String getAccessToken()
    {
        long currentTime=System.currentTimeMillis();

        // With a timeToLive of 1000, validity is 600, so calls made 600 or more milliseconds after
        // construction go to the fallback and isValid stays false from then on.
        if ((!isValid) || (currentTime>=(setTime+validity)))
        {
            isValid=false;
            return LoadStaticFields.getAccessToken();
        }

        return accessToken;
    }

}
