/*
 * Runs the sign-up and account-restore screen: it gets a user id, a token and an authorizer code
 * from SignInTypeActivity or from saved state, then talks to the registration server. Each request
 * first fetches an RSA public key and generates a fresh RC4 session key. It then posts the session
 * key RSA-encrypted and the newline-joined credentials RC4-encrypted, both in Base64. The session
 * key stays captured in the request callbacks, so token updates and a restored password are
 * decrypted with the same key. A successful reply is parsed by ReguserReply and handed to
 * onRegistered, which stores the credentials and closes the screen.
 */
package com.dallenor.hundredtoone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvarel.RC4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Relies on BaseNetworkActivity for remoting, the progress and popup dialogs and networkingError,
 * none of which are declared here.
 */
public class RegistrationActivity extends BaseNetworkActivity
{
    /**
     * The password field is pre-filled in onCreate, and its text is what a registration request
     * sends.
     */
    private EditText            login;
    private EditText            password;
    private EditText            email;
    /**
     * These three come from the sign-in result or saved state, and onRegisterClick sends nothing
     * unless all are non-null; updateToken may replace token while a request is running.
     */
    private String              token            = null;
    private String              userId           = null;
    private String              authorizerCode   = null;
    /**
     * When true, beginNetworkingCommunication skips the automatic restore attempt.
     */
    private boolean             restoreUnavailable = false;

    /**
     * Intent extra key and values: REG_ONLY never restores, RESTORE_REG tries restore and falls
     * back to registration, RESTORE_ONLY restores and closes the screen if the user is not found.
     */
    public static final String  RR_MODE              = "restoreMode";
    public static final int     RR_MODE_REG_ONLY     = 0;
    public static final int     RR_MODE_RESTORE_REG  = 1;
    public static final int     RR_MODE_RESTORE_ONLY = 2;

    /**
     * Internal modes passed through onRegisterClick; they pick the credential layout in
     * onPublicKey and the endpoint, "new" or "creds", in postRegOperation.
     */
    private static final int    REG_MODE_REG         = 0;
    private static final int    REG_MODE_RESTORE     = 1;

    /**
     * Lets onActivityResult recognise the reply from SignInTypeActivity.
     */
    private static final int    SIGN_IN_TYPE_REQUEST_CODE = 0x199a;

    /**
     * The same keys name the saved-state entries and the extras that SignInTypeActivity returns.
     */
    public static final String STATE_RESTORE_UNAVAILABLE = "restoreUnavailable";
    public static final String STATE_TOKEN              = "codeToken";
    public static final String STATE_USERID             = "userId";
    public static final String STATE_AUTHORIZER_CODE   = "authorizerCode";
    
    /**
     * True when no credentials are stored, or when stored ones are not marked as registered on the
     * server; false only when both are present.
     */
    public static boolean isRegistrationRequired(Context ctx) {
        PrefsStore.Credentials credentials = PrefsStore.getCredentials(ctx);
        if (null == credentials) {
            return true;
        } else if (null != credentials &&
            !PrefsStore.getRegisteredOnServer(ctx)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);

        ((TextView)this.findViewById(R.id.title_id)).setText(getTitle());

        login = (EditText) this.findViewById(R.id.reg_login);
        password = (EditText) this.findViewById(R.id.reg_password);
        email = (EditText) this.findViewById(R.id.reg_email);

        // Seeds a generated password, so the non-empty check in onPublicKey passes in registration
        // mode unless the field is cleared.
        password.setText(PasswordsGen.getNext());

        Button registerButton = (Button) this.findViewById(R.id.button_register_id);
        registerButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                onRegisterClick(R.string.progress_title_registering,
                                REG_MODE_REG);
            }
        });

        // Removes the password and email rows and their notes and switches the button to its short
        // label.
        this.reduceToShortView();

        // Restoring the ids after recreation lets the flow resume without reopening
        // SignInTypeActivity.
        if (null != savedInstanceState) {
            if (savedInstanceState.containsKey(STATE_USERID)) {
                userId = savedInstanceState.getString(STATE_USERID);
            }
            if (savedInstanceState.containsKey(STATE_TOKEN)) {
                token = savedInstanceState.getString(STATE_TOKEN);
            }
            if (savedInstanceState.containsKey(STATE_AUTHORIZER_CODE)) {
                authorizerCode = savedInstanceState.getString(STATE_AUTHORIZER_CODE);
            }
            if (savedInstanceState.containsKey(STATE_RESTORE_UNAVAILABLE)) {
                restoreUnavailable = savedInstanceState.getBoolean(STATE_RESTORE_UNAVAILABLE);
            }
        }

        // All three values are needed for any request; otherwise SignInTypeActivity supplies them
        // and onActivityResult resumes the flow.
        if (userId != null && token != null && authorizerCode != null) {
            beginNetworkingCommunication();
        } else {
            final Intent intent = new Intent(this, SignInTypeActivity.class);
            // A RESTORE_ONLY launch asks the sign-in screen to offer only restorable choices.
            intent.putExtra(SignInTypeActivity.PARAM_ONLY_RESTORABLE, isRestoreModeOnly());
            startActivityForResult(intent, SIGN_IN_TYPE_REQUEST_CODE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null fields are left out, so the containsKey checks in onCreate keep them null;
        // restoreUnavailable is always written.
        if (userId != null) {
            outState.putString(STATE_USERID, userId);
        }
        if (token != null) {
            outState.putString(STATE_TOKEN, token);
        }
        if (authorizerCode != null) {
            outState.putString(STATE_AUTHORIZER_CODE, authorizerCode);
        }
        outState.putBoolean(STATE_RESTORE_UNAVAILABLE, restoreUnavailable);
        super.onSaveInstanceState(outState);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SIGN_IN_TYPE_REQUEST_CODE) {
            // A result without extras ends this screen, since no request can be made without the
            // ids.
            if (data != null && data.getExtras() != null) {
                userId = data.getExtras().getString(STATE_USERID);
                token = data.getExtras().getString(STATE_TOKEN);
                authorizerCode = data.getExtras().getString(STATE_AUTHORIZER_CODE);
                // A missing flag defaults to false, which keeps the automatic restore enabled.
                restoreUnavailable = data.getExtras().getBoolean(STATE_RESTORE_UNAVAILABLE, false);
                beginNetworkingCommunication();
            } else {
                this.finish();
            }
        }
    }

    /**
     * Only an explicit RR_MODE_RESTORE_ONLY returns true; missing extras or a missing key both
     * give false.
     */
    private boolean isRestoreModeOnly() {
        boolean res;
        Bundle params = this.getIntent().getExtras();
        if (null != params) {
            int regmode = params.getInt(RR_MODE, RR_MODE_RESTORE_REG);
            if (RR_MODE_RESTORE_ONLY == regmode) {
               res = true;
            } else {
               res = false;
            }
        } else {
            res = false;
        }
        return res;
    }

    /**
     * Missing extras give false, but extras without the RR_MODE key fall back to
     * RR_MODE_RESTORE_REG and give true; only RR_MODE_REG_ONLY disallows restore.
     */
    private boolean isRestoreModeAllowed() {
        boolean res;
        Bundle params = this.getIntent().getExtras();
        if (null != params) {
            int regmode = params.getInt(RR_MODE, RR_MODE_RESTORE_REG);
            if (RR_MODE_REG_ONLY == regmode) {
               res = false;
            } else {
               res = true;
            }
        } else {
            res = false;
        }
        return res;
    }

    /**
     * Without the automatic restore, nothing is sent until the register button is pressed.
     */
    private void beginNetworkingCommunication() {
        if (isRestoreModeAllowed() && !restoreUnavailable) {
            this.tryRestoreAccount();
        }
    }

    private void reduceToShortView() {
        final int rmIds[] = {
            R.id.reg_password_note,
            R.id.reg_password_holder,
            R.id.reg_email_holder,
            R.id.reg_email_note
        };
        
        // Each view is removed from the inner layout only if it is found, so an absent id is
        // skipped.
        for (int id : rmIds) {
            View v = this.findViewById(id);
            LinearLayout ll = (LinearLayout) this.findViewById(R.id.registration_int_layout_id);
            if (null != v) {
                ll.removeView(v);
            }
        }

        Button registerButton = (Button) this.findViewById(R.id.button_register_id);
        registerButton.setText(R.string.button_register_short);
    }

    /**
     * Shared entry for both modes: the public-key fetch leads to onPublicKey, which builds and
     * posts the request; without the three ids the activity just finishes.
     */
    private void onRegisterClick(int titleId, final int regMode)
    {
        if (userId != null && token != null && authorizerCode != null) {
            // The progress dialog opens before the key fetch, so it covers both the key fetch and
            // the post that follows.
            showProgressDialog(titleId, R.string.progress_msg_please_wait);

            remoting.httpRegGet("getpubkey",
                                    new RemoteInteraction.RemoteInteractionCallback()
                                    {
                                        public void onSuccess(String data)
                                        {
                                            onPublicKey(data, regMode);
                                        }
    
                                        public void onError(int errCode)
                                        {
                                            networkingError(errCode);
                                        }
                                    });
        } else {
            this.finish();
        }
    }
    
    private void onPublicKey(String data, int regMode)
    {
        // Fields are read once here, so the credential text and the empty check below see the same
        // values.
        final String login = this.login.getText().toString();
        final String password = this.password.getText().toString();
        final String userId = this.userId;
        final String token = this.token;
        
        // Each line ends in a newline: registration with login L and password P gives five lines
        // "L", "P", authorizer code, user id, token; restore sends only the last three.
        final String credentials;
        if (regMode == REG_MODE_REG) {
            // registration mode. login and password is also transfered
            credentials = String.format("%s\n%s\n%s\n%s\n%s\n", login, password,
                                        this.authorizerCode, userId, token);
        } else if (regMode == REG_MODE_RESTORE) {
            // restore mode. login and password is not transfered
            credentials = String.format("%s\n%s\n%s\n", this.authorizerCode, userId, token);
        } else {
            credentials = ""; 
        }

        // Only registration checks for empty values, since restore sends no login or password.
        if (regMode == REG_MODE_REG && (login.equals("") || password.equals("")))
        {
            networkingError(R.string.error_data_not_specified);
        }
        else
        {
            try
            {
                // The server can unwrap the RC4 key with its RSA private key first, then use it to
                // decrypt the credentials.
                PublicKey publicKey = buildRSAPublicKey(data);
                SecretKey secretKey = generateRC4Key();
                byte[] secretKeyBytes = secretKey.getEncoded();
                byte[] secretKeyEncBytes = encryptDataUsingRSA(secretKeyBytes,
                                                               publicKey);
                // Base64.DEFAULT wraps the output at 76 characters and ends it with a newline;
                // that ASCII text becomes the posted string.
                secretKeyEncBytes = Base64.encode(secretKeyEncBytes, Base64.DEFAULT);
                String secret = new String(secretKeyEncBytes, 0,
                                           secretKeyEncBytes.length);

                byte[] credentialsBytes = encryptDataUsingRC4(credentials
                                                                  .getBytes("UTF-8"),
                                                              secretKey, Cipher.ENCRYPT_MODE);
                credentialsBytes = Base64.encode(credentialsBytes, Base64.DEFAULT);
                String credentialsStr = new String(credentialsBytes, 0,
                                                   credentialsBytes.length);

                Map<String, String> postData = new HashMap<String, String>();
                postData.put("secret", secret);
                postData.put("credentials", credentialsStr);
                // The posted form has three fields: the wrapped key, the encrypted credentials and
                // a fixed platform tag.
                postData.put("platform", "android");

                // The session key travels with the post so the reply's token and password can be
                // decrypted with it.
                postRegOperation(postData, regMode, secretKey);
            }
            catch (Exception e)
            {
                // Any failure in key parsing, key generation or encryption, including a
                // NumberFormatException from bad hex in buildRSAPublicKey, is logged and reported
                // as error_rsa.
                Log.d("RSA", e.toString());
                networkingError(R.string.error_rsa);
            }
        }
    }

    private void postRegOperation(Map<String, String> postData,
                                    final int regMode, final SecretKey secretKeyRC4) {
        if (regMode == REG_MODE_REG) {
            // Read before the post; the registration reply is parsed without a decryptor, so this
            // locally entered password is the one stored.
            final String psw = password.getText().toString();
            remoting.httpRegPost("new", postData,
                                   new RemoteInteraction.RemoteInteractionCallback() {
                                        public void onSuccess(String data) {
                                            try {
                                                final ReguserReply reply =
                                                    new ReguserReply(data, null);
        
                                                // The stored login and username come from the server
                                                // reply, not from the form.
                                                onRegistered(reply.getLogin(),
                                                             reply.getUsername(),
                                                             psw);
                                            } catch (Exception e) {
                                                networkingError(R.string.error_rsa);
                                            }
                                        }
        
                                        public void onError(int errCode) {
                                            networkingError(errCode);
                                            // we have entered login name that
                                            // already exists.
                                            if (errCode == R.string.error_user_exists) {
                                                // A name clash sends focus back to the login field,
                                                // so the user can pick another name.
                                                login.requestFocus();
                                            }
                                        }

                                        public void onTokenUpdate( String newValue ) {
                                            // A fresh token from the server arrives encrypted and
                                            // is decrypted with this request's session key.
                                            updateToken(newValue, secretKeyRC4);
                                        }
                                    });
        }
        if (regMode == REG_MODE_RESTORE) {
            remoting.httpRegPost("creds", postData,
                                   new RemoteInteraction.RemoteInteractionCallback() {
                                        public void onSuccess(String data) {
                                            // The decryptor is bound to this request's RC4 key,
                                            // which ReguserReply itself never sees.
                                            PasswordDecryptor pd =
                                                new PasswordDecryptor() {
                                                    public String decryptPassword
                                                    (byte[] cryptedPwd)
                                                        throws InvalidKeyException,
                                                          NoSuchPaddingException,
                                                          IllegalBlockSizeException,
                                                          BadPaddingException {
                                                        byte[] decrypted =
                                                            encryptDataUsingRC4
                                                                (cryptedPwd,
                                                                 secretKeyRC4,
                                                                 Cipher.DECRYPT_MODE);
                                                        // Decrypted bytes become a String in the platform
                                                        // default charset.
                                                        return new String(decrypted,
                                                                          0,
                                                                          decrypted.length);
                                                    }
                                                };
                                            try {
                                                final ReguserReply reply =
                                                    new ReguserReply(data, pd);
        
                                                onRegistered(reply.getLogin(),
                                                             reply.getUsername(),
                                                             reply.getPassword());
        
                                                hideProgressDialog();
                                            } catch (Exception e) {
                                                networkingError(R.string.error_rsa);
                                            }
                                        }

                                        public void onError(int errCode) {
                                            // Not-found is not treated as a network failure: the
                                            // progress dialog closes and the next step depends on
                                            // the launch mode.
                                            if (errCode == R.string.error_user_not_exists) {
                                                hideProgressDialog();
                                                Bundle params =
                                                    RegistrationActivity
                                                        .this
                                                        .getIntent()
                                                        .getExtras();
                                                // Uses the same RR_MODE default as
                                                // isRestoreModeOnly, so missing extras or a missing
                                                // key never show the closing dialog.
                                                if (params != null &&
                                                    RR_MODE_RESTORE_ONLY ==
                                                      params
                                                        .getInt(RR_MODE,
                                                                RR_MODE_RESTORE_REG)) {
                                                    // the dialog's OK finishes the activity
                                                    showDialogError
                                                        (R.string.error_user_not_found);
                                                } else {
                                                    // In combined mode the user moves on to registration
                                                    // with the login field that tryRestoreAccount
                                                    // emptied.
                                                    login.requestFocus();
                                                }
                                            } else {
                                                networkingError(errCode);
                                            }
                                        }

                                        public void onTokenUpdate(String newValue) {
                                            updateToken(newValue, secretKeyRC4);                                    
                                        }
                                    });
        }
    }

    /**
     * Lets ReguserReply turn the Password field into text without knowing the cipher or key.
     */
    public interface PasswordDecryptor {
        public String decryptPassword(byte[] cryptedPwd)
            throws InvalidKeyException, NoSuchPaddingException,
               IllegalBlockSizeException, BadPaddingException;
    }

    /**
     * Holds the login, username and optional password parsed from a server reply; any field whose
     * label is absent stays null.
     */
    private static class ReguserReply {
        private String login = null;
        private String username = null;
        private String password = null;
        
        public ReguserReply(String data, PasswordDecryptor pwdDecr)
          throws InvalidKeyException, NoSuchPaddingException,
               IllegalBlockSizeException, BadPaddingException {
            // Each line is tested against all three patterns with find, so a label anywhere in a
            // line matches, and a later line with the same label overwrites the earlier value. For
            // example, "Login: a\nUsername: b" gives login a, username b and password null.
            String[] strings = data.split("\n");

            Pattern patternLogin = Pattern.compile("Login: ([^\n]+)");
            Pattern patternUsername = Pattern.compile("Username: ([^\n]+)");
            Pattern patternPassword = Pattern.compile("Password: ([^\n]+)");

            for (String s : strings) {
                Matcher m;

                m = patternLogin.matcher(s);
                if (null != m && m.find()) {
                    this.login = m.group(1);
                }

                m = patternUsername.matcher(s);
                if (null != m && m.find()) {
                    this.username = m.group(1);
                }

                m = patternPassword.matcher(s);
                if (null != m && m.find()) {
                    // Only a matched Password line reaches pwdDecr, so a reply without one never
                    // calls the decryptor.
                    this.password = decryptPassword(m.group(1), pwdDecr);
                }
            }
        }
        
        public String getLogin() {
            return this.login;
        }
        
        public String getUsername() {
            return this.username;
        }

        public String getPassword() {
            return this.password;
        }

        /**
         * Decodes the Base64 text and passes the raw bytes to the caller's decryptor.
         */
        private String decryptPassword(String cryptedBase64password, PasswordDecryptor pwdDecr)
                throws InvalidKeyException, NoSuchPaddingException,
                IllegalBlockSizeException, BadPaddingException {
            byte[] cryptedPassword = Base64.decode(cryptedBase64password, Base64.DEFAULT);
            return pwdDecr.decryptPassword(cryptedPassword);
        }
    }
    
    /**
     * Uses the platform KeyGenerator for RC4 and falls back to the bundled RC4.generate() when the
     * provider lacks the algorithm.
     */
    private SecretKey generateRC4Key()
    {
        SecretKey secretKey = null;
        try
        {
            KeyGenerator keyGen = KeyGenerator.getInstance("RC4");
            secretKey = keyGen.generateKey();
        }
        catch (NoSuchAlgorithmException exception)
        {
            secretKey = RC4.generate();
        }
        return secretKey;
    }
    
    /**
     * Serves both directions: mode is ENCRYPT_MODE for outgoing credentials and DECRYPT_MODE for
     * tokens and passwords.
     */
    private byte[] encryptDataUsingRC4(byte[] dataBytes, SecretKey rc4key, int mode)
            throws NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException
    {
        byte[] encryptedBytes;
        try
        {
            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(mode, rc4key);
            encryptedBytes = cipher.doFinal(dataBytes);
        }
        catch (NoSuchAlgorithmException noSuchAlg)
        {
            // The fallback ignores mode, because RC4 applies the same keystream XOR to encrypt and
            // to decrypt.
            RC4 cipher = new RC4(rc4key);
            encryptedBytes = cipher.encrypt(dataBytes);
        }
        return encryptedBytes;
    }

    /**
     * Encrypts the input in pieces of at most 16 bytes, each as its own PKCS#1 block, and
     * concatenates the blocks. With a 1024-bit key, a 20-byte input splits into 16 and 4 and
     * yields 2 × 128 = 256 bytes.
     */
    private byte[] encryptDataUsingRSA(byte[] dataBytes, PublicKey publicKey)
            throws IllegalBlockSizeException, BadPaddingException,
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IOException
    {
        int opmode = Cipher.ENCRYPT_MODE;
        ByteArrayOutputStream containerOutputStream = new ByteArrayOutputStream();
        int inputBufferLen = dataBytes.length;
        int offset = 0;

        while (offset < inputBufferLen)
        {
            // A new Cipher is initialised for each piece, and doFinal emits one full modulus-sized
            // block per piece.
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(opmode, publicKey);
            int pieceOfInput = 16;
            if (inputBufferLen - offset < pieceOfInput)
                pieceOfInput = inputBufferLen - offset;
            byte[] outputBytes = cipher.doFinal(dataBytes, offset, pieceOfInput);
            containerOutputStream.write(outputBytes);
            offset += pieceOfInput;
        }
        byte[] encryptedBytes = containerOutputStream.toByteArray();
        return encryptedBytes;
    }

    /**
     * Saves the credentials, shows a success toast, defers the survey-notification choice, empties
     * the game and answer caches, then closes the dialog and the activity.
     */
    private void onRegistered(String login, String username, String password)
    {
        Toast.makeText(this, getString(R.string.registration_success), Toast.LENGTH_SHORT).show();
        PrefsStore.saveCredentials(this, new PrefsStore.Credentials(login, username, password));
        SurveysNotifyLogic.setUserNotifyChoiceLater(this);
        GamesCache.clear();
        AnswersCache.clear();
        hideProgressDialog();
        finish();
    }
    
    private PublicKey buildRSAPublicKey(String data) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException
    {
        PublicKey publicKey;
        BigInteger modulus;
        BigInteger pubExpo;
        // Expects "Modulus: " with digits and capital letters, a newline, then "Exponent: "; both
        // groups are parsed as hex. For example, exponent "10001" becomes 65537.
        Pattern p = Pattern.compile("Modulus: ([A-Z0-9]+)\nExponent: ([A-Za-z0-9]+)");
        Matcher m = p.matcher(data);
        if (null != m && m.find())
        {
            modulus = new BigInteger(m.group(1), 16);
            pubExpo = new BigInteger(m.group(2), 16);
        }
        else
        {
            // A reply that does not match the pattern throws here, and onPublicKey turns that into
            // error_rsa.
            throw new InvalidKeySpecException();
        }

        RSAPublicKeySpec pKeySpec = new RSAPublicKeySpec(modulus, pubExpo);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        publicKey = keyFactory.generatePublic(pKeySpec);
        return publicKey;
    }

    /**
     * Clears the login field before the restore request, because the restore credentials carry no
     * login.
     */
    private void tryRestoreAccount() {
        this.login.setText("");
        onRegisterClick(R.string.progress_title_restoring, REG_MODE_RESTORE);
    }

    /**
     * The new token arrives as Base64 of RC4 ciphertext and is decrypted with the current session
     * key.
     */
    private void updateToken(String tokenEnc, SecretKey secretKeyRC4) {
        try {
            byte[] tokenCrypted = Base64.decode(tokenEnc, Base64.DEFAULT);
            byte[] tokenBytes = encryptDataUsingRC4(tokenCrypted,
                                                    secretKeyRC4,
                                                    Cipher.DECRYPT_MODE);
            // Stored with an "access_token=" prefix; this prefixed form is what later requests and
            // onSaveInstanceState use.
            token = String.format("access_token=%s",
                                    new String(tokenBytes,
                                               0,
                                               tokenBytes.length));
        } catch (Exception e) {
            // A token that cannot be decrypted reports an error and closes the screen.
            networkingError(R.string.error_rsa);
            this.finish();
        }               
    }

    /**
     * Shows a blocking error popup whose confirm action finishes this activity.
     */
    private void showDialogError(final int errResId) {
        showPopupDialog(getString(R.string.alert_title_error),
                getString(errResId),
                false,
                new Runnable() {
                    public void run() {
                        RegistrationActivity.this.finish();
                    }
                });       
    }
}
