/*
 * Gets an OAuth2 access token through a JWT-bearer grant. execute loads a JSON config file into
 * Config with Gson and calls getPrivateKey. getPrivateKey uses Bouncy Castle and the configured
 * passphrase to decrypt a PKCS#8 encrypted PEM key. getAccessToken has getAssertionToken sign a
 * short-lived assertion, then form-posts it with the client credentials to the token endpoint. The
 * returned access_token is stored under JWT. Any failure on that path is caught in execute and
 * recorded as an error message, so the caller gets an empty map instead of an exception.
 */
package com.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.oidev.bridgegate.BridgeGateException;
import com.oidev.bridgegate.localization.LocalizedText;
import com.oidev.bridgegate.plugin.PluginBase;
import com.oidev.bridgegate.plugin.PluginInboundArg;
import com.oidev.util.log.Log;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.FileReader;
import java.io.StringReader;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public class JWTBoxPlugin extends PluginBase {
	
	private static final long serialVersionUID = 1L;
	 
    /**
     * Inbound argument keys. ALGORITHM names the signing algorithm and FILE_LOCATION gives the
     * path of the JSON config.
     */
    public final String alg = "ALGORITHM";
    public final String fileLocation = "FILE_LOCATION";
	String jwt = "JWT";
	HashMap retVal = new HashMap();

	@Override
	public HashMap execute(HashMap args) throws BridgeGateException {
        
		Log.debug(JWTBoxPlugin.class, "Execute Method");
		// A new map on each call, so a failed run returns an empty map and not an earlier token.
		retVal = new HashMap();
		try {
			Log.debug(JWTBoxPlugin.class, "File Location : " + args.get(fileLocation));
            Config config;
            // Gson fills Config by field name, so the file must use the exact nested key names.
            // The reader is closed before any key or network work starts.
            try (FileReader reader = new FileReader((String)args.get(fileLocation))) {
                Gson gson = new GsonBuilder().create();
                config = gson.fromJson(reader, Config.class);
            }
		    PrivateKey privateKey = getPrivateKey(config);
		    String accessToken = getAccessToken(privateKey, config, (String)args.get(alg));
            Log.debug(JWTBoxPlugin.class, "JWT generated");
            retVal.put("JWT", accessToken);
		} catch (Exception e) {
			Log.debug(JWTBoxPlugin.class, "ERROR in JWTBoxPlugin: ",e);
			appendErrorMessage("ERROR in JWTBoxPlugin: " + e.getMessage());
		}
		
		return retVal;
	}

	@Override
	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add(fileLocation);
		// RS512 is the only value offered. The value must match a SignatureAlgorithm constant name
		// exactly, and signing with it needs an RSA key.
		inboundArgumentNames.add(new PluginInboundArg(alg, new String[] { "RS512"}));
		return inboundArgumentNames;
	}

	@Override
	public ArrayList getOutboundMapNames() {
		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add(jwt);
		return outboundMapNames;
	}

	@Override
	public String getPluginDescription() {
		return LocalizedText.getLocalizedString("JWT_BOX_PLUGIN_TOKEN_DESCR");
	}
	
	/**
	 * Any failure, such as a wrong passphrase or a missing field, is rethrown as
	 * BridgeGateException with the prefix Unable to read the private key.
	 */
	private PrivateKey getPrivateKey(Config config){
	
	        PrivateKey privateKey = null;
        try {
			// The provider must be registered so that setProvider("BC") below can find it by name.
			// Adding it again on later calls returns -1 and keeps the one already installed.
			Security.addProvider(new BouncyCastleProvider());
            PEMParser pemParser = new PEMParser(new StringReader(config.boxAppSettings.appAuth.privateKey));
            Object keyPair = pemParser.readObject();
            pemParser.close();

            char[] passphrase = config.boxAppSettings.appAuth.passphrase.toCharArray();
            JceOpenSSLPKCS8DecryptorProviderBuilder decryptBuilder = new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC");
            InputDecryptorProvider decryptProvider = decryptBuilder.build(passphrase);
            // The first PEM object must be an encrypted PKCS#8 block. An unencrypted key fails
            // this cast and is reported as a private-key error.
            PrivateKeyInfo keyInfo = ((PKCS8EncryptedPrivateKeyInfo) keyPair).decryptPrivateKeyInfo(decryptProvider);
            privateKey = new JcaPEMKeyConverter().getPrivateKey(keyInfo);
        
        } catch (Exception e) {
            Log.debug(JWTBoxPlugin.class, "Error in JWTBoxPlugin : " + e);
            throw new BridgeGateException("Unable to read the private key: " + e);
        }
        return privateKey;
	}
	
	/**
	 * Issuer is the client ID, subject is the enterprise ID and audience is the token URL, signed
	 * with the algorithm named by alg.
	 */
	private String getAssertionToken(Key privateKey, Config config, String alg){
		
		String assertion = "";
		String authenticationUrl = "https://api.box.com/oauth2/token";
		
        try {
            Map<String, String> claims = new HashMap<>();
            claims.put("iss", config.boxAppSettings.clientID);
            claims.put("sub", config.enterpriseID);
            claims.put("box_sub_type", "enterprise");
            claims.put("aud", authenticationUrl);
            // Appending the current time in milliseconds makes the jti differ between calls made
            // in different milliseconds.
            claims.put("jti", "1QiL" + System.currentTimeMillis());

            Calendar cal = Calendar.getInstance();
            // The assertion expires 60 seconds after it is built, which is why getAccessToken
            // posts it straight away.
            cal.add(Calendar.SECOND, 60);
            Date expDate = cal.getTime();
			
			assertion = Jwts.builder()
            .setHeaderParam("typ", "JWT")
            .setClaims(claims)
            .setExpiration(expDate)
            .signWith(SignatureAlgorithm.valueOf(alg), privateKey)
            .compact();
		
        } catch (Exception e) {
			Log.debug(JWTBoxPlugin.class, "Error in JWTBoxPlugin : " + e);
			throw new BridgeGateException("Unable to sign the assertion: " + e);
        }
        return assertion;
	}
	
	/**
	 * Any error, including a reply that is not 200, is rethrown with the prefix Unable to get an
	 * access token.
	 */
	private String getAccessToken(Key privateKey, Config config, String alg) throws BridgeGateException {
		
		String accessToken = "";
		String authenticationUrl = "https://api.box.com/oauth2/token";
		String assertion;
		try {
			assertion = getAssertionToken(privateKey, config, alg);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:jwt-bearer"));
            params.add(new BasicNameValuePair("assertion", assertion));
            params.add(new BasicNameValuePair("client_id", config.boxAppSettings.clientID));
            params.add(new BasicNameValuePair("client_secret", config.boxAppSettings.clientSecret));
            
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().disableCookieManagement().build()) {
                HttpPost request = new HttpPost(authenticationUrl);
                request.setEntity(new UrlEncodedFormEntity(params));

                try (CloseableHttpResponse httpResponse = httpClient.execute(request)) {
                    HttpEntity entity = httpResponse.getEntity();

                    // The body is read before the status check so that the text of a rejected
                    // reply ends up in the exception message.
                    String response = EntityUtils.toString(entity);
                    if (httpResponse.getStatusLine().getStatusCode() != 200) {
                        throw new BridgeGateException("status " + httpResponse.getStatusLine().getStatusCode() + " " + response);
                    }

                    Gson gson = new GsonBuilder().create();
                    // Only access_token is mapped and other fields are ignored. A reply without it
                    // gives a null token.
                    Token token = gson.fromJson(response, Token.class);
                    accessToken = token.access_token;
                }
            }
			
		} catch (Exception e) {
			Log.debug(JWTBoxPlugin.class, "Error in JWTBoxPlugin : " + e);
			throw new BridgeGateException("Unable to get an access token: " + e.getMessage());
		}
		return accessToken;
	}
	
    /**
     * Manual entry point with a fixed config path and RS512. The result map is discarded.
     */
    public static void main(String[] args) {		
        try {
            JWTBoxPlugin jwtBoxPlugin = new JWTBoxPlugin();
		    HashMap<String,String> req = new HashMap<String,String>();
		    req.put("FILE_LOCATION", "C:/gitrepo/development/bridgegate/plugins/config.json");
		    req.put("ALGORITHM", SignatureAlgorithm.valueOf("RS512").toString());
		    jwtBoxPlugin.execute(req);
		} catch (Exception e) {
			Log.debug(JWTBoxPlugin.class, "Error in JWTBoxPlugin : " + e);
		}
		
    }
    
    /**
     * Mirrors the config JSON: enterpriseID at the top, client credentials under boxAppSettings,
     * key material under appAuth.
     */
    class Config{
        String enterpriseID;
        BoxAppSettings boxAppSettings;
        
        class BoxAppSettings{
            String clientID;
            String clientSecret;
            AppAuth appAuth;
            
            class AppAuth{
                String publicKeyID;
                String privateKey;
                String passphrase;
            }
        }
    }  
        class Token {
            String access_token;
        }
}
