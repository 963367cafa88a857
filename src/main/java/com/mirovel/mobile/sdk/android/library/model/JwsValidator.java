/*
 * Checks signed tokens against a signing key kept in a locally stored key-set model, and fetches
 * the key set from the server when the check fails. The constructor opens a storage instance and
 * builds a Retrofit JwksApi service. store() saves a model built from a registration response,
 * loadModel() reads it lazily, and getSigningKey() parses its key set to pick the first key marked
 * for signature use. parseJws handles each parsed object type: on a failed signature check it
 * fetches the key set for the registered client, saves it into the model and checks once more
 * before reporting to the handler. Storage keys and log texts are built at runtime from the byte
 * tables by the three decoding helpers.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JOSEObjectHandler;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.PlainObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.mirovel.mobile.sdk.android.library.handlers.SignatureVerificationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.JwksModelFactory;
import com.mirovel.mobile.sdk.android.library.model.entity.JwksModel;
import com.mirovel.mobile.sdk.android.library.model.entity.DcrResponse;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceRequestCallback;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

import unnamed.ClientStorage;
import unnamed.ClientProvider;

public final class JwsValidator {

    /**
     * Byte table read by decrypt: each produced string starts from a seed byte and then adds one
     * table entry per further character.
     */
    private static final byte[] DATA = {51,-120,45,116,28,9,4,-6,0,-67,85,-4,-78,81,-14,18,2,-13,-68,74,-4,-4,22,-4,-3,-5,10,-77,80,-12,9,-4,-1,18,-83,71,13,-2,-1,-76,77,4,-11,-1,12,-75,84,2,-4,4,-16,7,-1,-56,-11,0,-8,3,3,6,-4,-37,42,-2,-3,10,7,-48,48,-12,0,2,10,7,-10,-7,12,8,-1,0,-8,3,3,6,-4,-25,34,-10,10,-36,28,-32,45,0,1,-8,-1,18,-38,25,16,-18,4,-2,20,-18,2,-17,28,9,4,-6,0,-67,85,-4,-78,72,-1,10,-8,14,-16,20,-14,-68,74,-4,-4,22,-4,-3,-5,10,-77,84,-9,-1,8,-12,20,2,-2,-12,-68,87,-16,14,-8,-2,4,-5,-1,20,-10,7,0,-77,76,-5,21,-76,-11,34,-10,10,-36,28,-32,45,0,1,-8,-1,18,-38,35,-10,2,8,28,9,4,-6,0,-67,85,-4,-78,81,-14,18,2,-13,-68,75,14,-11,9,-82,13,-11,28,9,4,-6,0,-67,85,-4,-78,87,-16,14,-8,-2,20,-88,74,-4,-4,22,-4,-3,-5,10,-77,84,-9,-1,8,-12,20,2,-2,-12,-56,-11,0,-8,3,3,6,-4,-25,34,-10,10,-36,28,-32,45,0,1,-8,-1,18,-42,28,-15,28,-3,-5,10};

    private final ClientStorage storage;
    private final MirovelClientConfigModel clientConfig;
    private final Context context;
    /**
     * In-memory copy of the stored model, set by store() and loadModel(); once it is non-null,
     * loadModel() no longer reads storage.
     */
    private JwksModel cachedModel;
    private JWK cachedJwk;
    private JwksApi jwksService;

    public JwsValidator(MirovelClientConfigModel clientConfig, Context context) {
        // The storage name comes from decrypt, so it is fixed per class rather than per
        // configuration.
        this.storage = new ClientStorage(context, decrypt(DATA[0],DATA[22],DATA[8]));
        this.clientConfig = clientConfig;
        this.context = context;
        // Builds a JwksApi proxy over a Retrofit adapter made from the client config and the
        // shared client; every key-set fetch in parseJws goes through it.
        jwksService = ResourceRequestCallback.getJwksAdapter(clientConfig, ClientProvider.getClient()).create(JwksApi.class);
    }

    public final void store(DcrResponse authorizationResponse) {
        new JwksModelFactory();
        store(JwksModelFactory.fromRegistration(authorizationResponse));
    }

    private void store(JwksModel authModel) {
        // Writes the model as Gson JSON and also updates the cache, so the next getSigningKey()
        // sees the new key set without reading storage.
        storage.put(decrypt(DATA[195],(byte)(DATA[99]+1),DATA[8]), new Gson().toJson(authModel));
        cachedModel = authModel;
    }

    /**
     * If storage holds nothing, the cache stays null and the next call tries storage again.
     */
    final JwksModel loadModel() {
        if (cachedModel == null) {
            cachedModel = storage.get(decrypt(DATA[195],(byte)(DATA[99]+1),DATA[8]), JwksModel.class);
        }

        return cachedModel;
    }

    /**
     * For a signed input, returns the parsed object at once, whatever the signature outcome,
     * because the result goes to the handler, possibly later from the network callback. Plain,
     * encrypted or unparseable input returns null.
     */
    public final JOSEObject parseJws(String encodedToken, final TokenValidatorTokenApiCallback handler) {
        try {
            return JWSObject.parse(encodedToken, new JOSEObjectHandler<JOSEObject>() {
                @Override
                public JOSEObject onJWSObject(final JWSObject jwsObject) {
                    // The handler must be a SignatureVerificationHandler, or this cast throws.
                    final SignatureVerificationHandler resultHandler = (SignatureVerificationHandler) handler;
                    // A missing key makes isSignatureValid return false, so an empty store also
                    // leads to a key-set fetch.
                    if (isSignatureValid(jwsObject, getSigningKey())) {
                        resultHandler.onSuccess();
                    } else {
                        // The fetch is asynchronous; by the time success or failure runs, parseJws
                        // has already returned jwsObject.
                        jwksService.requestJwks(ServiceLocator.getClientRegistrar().getRegisteredClient().getIdentifier(), new Callback<String>() {
                            @Override
                            public void success(String s, Response response) {
                                try {
                                    // Malformed key-set JSON throws ParseException here, which the
                                    // catch below turns into onFailure.
                                    JWKSet jwkSet = JWKSet.parse(s);
                                    // Update the stored authorization model with the fetched key set, if one is stored
                                    JwksModel authModel = loadModel();
                                    // With no stored model the fetched set is not kept, so
                                    // getSigningKey() still returns null and the recheck fails,
                                    // leading to onFailure.
                                    if (authModel != null) {
                                        new JwksModelFactory();
                                        store(JwksModelFactory.withJwkSet(authModel, jwkSet));
                                    }

                                    // Only one retry: a second failed check reports failure
                                    // without another fetch.
                                    if (isSignatureValid(jwsObject, getSigningKey())) {
                                        resultHandler.onSuccess();
                                    } else {
                                        resultHandler.onFailure();
                                    }
                                } catch (ParseException e) {
                                    Log.d(decodeCallbackString(CALLBACK_DATA[40],CALLBACK_DATA[8],CALLBACK_DATA[65]).intern(), decodeCallbackString(CALLBACK_DATA[33],CALLBACK_DATA[40],(byte)(CALLBACK_DATA[40]|0x2d)).intern(), e);
                                    resultHandler.onFailure();
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Network or HTTP errors are logged and reported as failure.
                                Log.d(decodeCallbackString(CALLBACK_DATA[40],CALLBACK_DATA[8],CALLBACK_DATA[65]).intern(), decodeCallbackString(CALLBACK_DATA[7],CALLBACK_DATA[40],CALLBACK_DATA[40]).intern(), error);
                                resultHandler.onFailure();
                            }
                        });
                    }
                    return jwsObject;
                }

                // Unsecured objects carry no signature and are rejected outright.
                @Override
                public JOSEObject onPlainObject(PlainObject plainObject) {
                    ((SignatureVerificationHandler) handler).onFailure();
                    return null;
                }

                // Encrypted objects cannot be checked here, so they are logged and rejected.
                @Override
                public JOSEObject onJWEObject(JWEObject jweObject) {
                    Log.d(decodeHandlerString(HANDLER_DATA[14],HANDLER_DATA[14],HANDLER_DATA[42]).intern(), decodeHandlerString(HANDLER_DATA[42],HANDLER_DATA[42],HANDLER_DATA[14]).intern());
                    ((SignatureVerificationHandler) handler).onFailure();
                    return null;
                }
            });
        } catch (ParseException e) {
            // Unparseable input reports failure on the handler directly, without the
            // SignatureVerificationHandler cast.
            handler.onFailure();
            return null;
        }
    }

    /**
     * Picks a verifier by comparing the key's type string with two decoded values: the first
     * branch casts to ECKey, the second to RSAKey. Any other type, a null key or a null verifier
     * gives false.
     */
    private boolean isSignatureValid(JWSObject jwsObject, JWK jwk) {
        cachedJwk = jwk;
        if (jwk == null)
            return false;

        JWSVerifier verifier;
        String keyType = jwk.getKeyType().getValue();
        if (keyType.equals(decrypt(DATA[19],DATA[8],DATA[62]))) {
            verifier = createEcVerifier((ECKey)jwk);
        } else if (keyType.equals(decrypt((short)102,DATA[94],(byte)(DATA[94]|0x1c)))) {
            verifier = createRsaVerifier((RSAKey)jwk);
        } else {
            verifier = null;
        }
        if (verifier == null)
            return false;

        try {
            jwsObject.verify(verifier);
            // The result comes from the object's state, which becomes VERIFIED when the signature
            // matches.
            return JWSObject.State.VERIFIED.equals(jwsObject.getState());
        } catch (JOSEException e) {
            // Library errors during verification are logged and fall through to false.
            Log.d(decrypt((short)159,DATA[100],(byte)-DATA[91]), decrypt((short)198,DATA[176],(byte)(KEY&0x3d)), e);
        }

        return false;
    }

    /**
     * Key conversion failures are logged and give null, which isSignatureValid treats as an
     * invalid signature.
     */
    private static RSASSAVerifier createRsaVerifier(RSAKey jwk) {
        try {
            RSAPublicKey rsaKey = jwk.toRSAPublicKey();
            return new RSASSAVerifier(rsaKey);
        } catch (NoSuchAlgorithmException e) {
            Log.d(decrypt((short)159,DATA[100],(byte)-DATA[91]), decrypt((short)(KEY&0x17c),(byte)54,(byte)(KEY&0x3d)), e);
        } catch (InvalidKeySpecException e) {
            Log.d(decrypt((short)159, DATA[100], (byte)-DATA[91]), decrypt((short)(KEY&0x17c),(byte)54,(byte)(KEY&0x3d)), e);
        }

        return null;
    }

    private static ECDSAVerifier createEcVerifier(ECKey jwk) {
        try {
            ECPublicKey ecPubKey = jwk.toECPublicKey();
            // The verifier is built from the affine x and y coordinates of the public point.
            return new ECDSAVerifier(ecPubKey.getW().getAffineX(), ecPubKey.getW().getAffineY());
        } catch (NoSuchAlgorithmException e) {
            Log.d(decrypt((short)159, DATA[100], (byte)-DATA[91]), decrypt((short)(KEY&0x17c),(byte)54,(byte)(KEY&0x3d)), e);
        } catch (InvalidKeySpecException e) {
            Log.d(decrypt((short)159, DATA[100], (byte)-DATA[91]), decrypt((short)(KEY&0x17c),(byte)54,(byte)(KEY&0x3d)), e);
        }
        return null;
    }

    /**
     * Parses the model's key-set string again on every call. Returns null when there is no model,
     * no key-set string, a parse error, or no key whose use is signature; keys with no use set are
     * skipped, because their getKeyUse() is null.
     */
    final JWK getSigningKey() {
        JwksModel model = loadModel();
        if (model == null)
            return null;

        String jwkSetStr = model.getJwks();
        if (jwkSetStr == null)
            return null;

        JWKSet jwkSet;
        try {
            jwkSet = JWKSet.parse(jwkSetStr);
        } catch (ParseException e) {
            Log.d(decrypt((short)159, DATA[100], (byte)-DATA[91]), decrypt((short)176,DATA[160],(byte)(KEY&0x3d)), e);
            return null;
        }

        for (JWK jwk : jwkSet.getKeys()) {
            if (KeyUse.SIGNATURE.equals(jwk.getKeyUse()))
                return jwk;
        }
        return null;
    }

    /**
     * A null token is written as a null string rather than skipped; the same decoded key is used
     * for reading below.
     */
    public final void storeJoseObject(JOSEObject idTokenObject) {
        if (idTokenObject == null) {
            storage.put(decrypt((short)(KEY-1),DATA[99],DATA[8]), (String)null);
        } else {
            storage.put(decrypt((short)(KEY-1),DATA[99],DATA[8]), idTokenObject.serialize());
        }
    }

    /**
     * JOSEObject.parse returns whichever subtype the header shows; stored text that fails to parse
     * is logged and gives null.
     */
    public final JOSEObject loadJoseObject() {
        String idTokenObjectStr = storage.get(decrypt((short)(KEY-1),DATA[99],DATA[8]));
        if (idTokenObjectStr == null)
            return null;

        try {
            return JOSEObject.parse(idTokenObjectStr);
        } catch (ParseException e) {
            Log.d(decrypt((short)159, DATA[100], (byte)-DATA[91]), decrypt(DATA[8],(byte)(DATA[8]|0x32),(byte)(KEY&0x3d)), e);
            return null;
        }
    }

    /**
     * Builds encryptedLength+2 bytes: the first is 111 minus initialKey, and each next one adds
     * DATA[keySize+4+i] minus 1 to the running byte value, wrapping within byte range. For
     * example, encryptedLength 3 gives 5 bytes, reading DATA[keySize+4] through DATA[keySize+7].
     */
    private static String decrypt(short keySize, byte encryptedLength, byte initialKey) {
        short keyOffset=4;
        int decryptedLength=encryptedLength+2;
        byte decryptedKey=(byte)(111-initialKey);
        byte[] result=new byte[decryptedLength];
        int position=0;
        result[position++]=decryptedKey;
        while (position!=decryptedLength) {
            byte betweenKey=DATA[keySize+keyOffset];
            keyOffset++;
            decryptedKey+=betweenKey-1;
            result[position++]=decryptedKey;
        }
        // The hibyte-0 String constructor maps each byte to the char with that low byte, so
        // negative bytes become chars 128–255.
        return new String(result, 0).intern();
    }
    /**
     * Used only in the index and seed arithmetic of decrypt calls.
     */
    private static int KEY=235;

    /**
     * Byte table read by decodeHandlerString, starting at offsetKey*17+4.
     */
    private static final byte[] HANDLER_DATA = {48,-63,92,-51,36,-8,12,-34,30,-30,47,2,3,-6,1,20,-36,37,-8,4,10,44,-8,18,10,-6,7,-12,2,-65,76,-2,-2,24,-2,-1,-3,12,8,-80,70,21,0,3,-10,12,9,-5,16,-86,81,4,8,-81,86,5,-2,3,2,6,5,-12,2,-51};

    // Decodes an obfuscated string stored in HANDLER_DATA
    private static String decodeHandlerString(int lengthKey, short startKey, int offsetKey) {
        // Length is 44 minus lengthKey*26, so lengthKey 1 gives 18 chars. The first char is
        // startKey*10+69, and each next one adds the table byte minus 3.
        int position=offsetKey*17+4;
        int value=startKey*10+69;
        byte[] result=new byte[44-lengthKey*26];
        int last=result.length-1;
        int index=-1;
        while (true) {
            index++;
            result[index]=(byte)value;
            if (index==last) {
                return new String(result, 0);
            }
            value=value+HANDLER_DATA[position]-3;
            position++;
        }
    }

    /**
     * Byte table read by decodeCallbackString, starting at 49 minus offsetKey.
     */
    private static final byte[] CALLBACK_DATA = {35,-102,33,-37,-27,-8,-3,7,1,68,-84,5,79,-80,15,-17,-1,14,69,-74,-13,12,-8,83,-79,13,-8,5,2,-17,72,12,-33,11,-9,37,-27,33,-44,1,0,9,2,-17,39,-34,11,-1,-7,-27,-8,-3,7,1,68,-84,5,79,-82,13,-15,2,9,4,-17,17,69,-74,-13,12,-8,71,12};

    // Decodes an obfuscated string stored in CALLBACK_DATA
    private static String decodeCallbackString(short lengthKey, int startKey, short offsetKey) {
        // Length is lengthKey+18, so lengthKey 0 gives 18 chars. The first char is startKey*9+70,
        // and each next one subtracts the next table byte from the running value.
        int length=lengthKey+18;
        int position=49-offsetKey;
        int value=startKey*9+70;
        byte[] result=new byte[length];
        int index=0;
        while (true) {
            result[index]=(byte)value;
            if (index==length-1) {
                return new String(result, 0);
            }
            index++;
            value=value-CALLBACK_DATA[position];
            position++;
        }
    }

    /**
     * Retrofit interface: the void return with a Callback makes the call asynchronous, and the
     * client identifier fills the {client_id} path segment.
     */
    interface JwksApi {

        @GET("/oauth/jwk/{client_id}.jwks")
        void requestJwks(@Path("client_id") String clientId, Callback<String> cb);
    }
}
