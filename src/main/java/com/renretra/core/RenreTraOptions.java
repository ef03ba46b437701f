package com.renretra.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.renretra.util.AppUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RenreTraOptions {

    private static final String[] strings = decodeStrings(5,
            new String[]{"", ""},
            new char[]{'\u0019', '\u0005'},
            new int[]{59, 86, 36, 37, 94, 97, 43});

    private static final Map<String, Object> properties = new LinkedHashMap<>();

    /**
     * Decodes an encoded string table. Each source holds segments, each one preceded
     * by a length character (the first segment's length is given separately); every
     * segment character is XOR-ed with the key, cycling by position in the segment.
     */
    private static String[] decodeStrings(int count, String[] sources, char[] firstLengths, int[] key) {
        String[] result = new String[count];
        int index = 0;
        for(int n = 0; n < sources.length; n++) {
            String source = sources[n];
            int length = firstLengths[n];
            int start = 0;
            while(true) {
                // A table shorter than its lengths (an emptied one) leaves the rest null.
                if(start + length > source.length()) break;
                char[] chars = source.substring(start, start + length).toCharArray();
                for(int position = 0; position < chars.length; position++) {
                    chars[position] = (char) (key[position % key.length] ^ chars[position]);
                }
                result[index++] = new String(chars).intern();
                int end = start + length;
                if(end >= source.length()) break;
                length = source.charAt(end);
                start = end + 1;
            }
        }
        return result;
    }

    public static Object getProperty(String key) {
        if(TextUtils.isEmpty(key) || !properties.containsKey(key)) throw new NullPointerException(strings[0]);
        return properties.get(key);
    }

    public static Object getProperty(String key, Object defaultValue) {
        if(TextUtils.isEmpty(key)) throw new NullPointerException(strings[2]);
        return properties.containsKey(key) ? properties.get(key) : defaultValue;
    }

    public static void setProperty(String key, Object value) {
        if(TextUtils.isEmpty(key)) return;
        if(value == null) return;
        properties.put(key, value);
    }

    private boolean retrieveDeviceIdEnabled = false;
    private boolean policyDataEnabled;
    private boolean loggingEnabled;
    private EncryptorType policyEncryptor = EncryptorType.NONE;
    private String devKey;
    private FirebaseOptions firebaseOptions;
    private boolean attachFirebaseApp;

    private RenreTraOptions() {
        this.retrieveDeviceIdEnabled = false;
        this.policyDataEnabled = false;
        this.loggingEnabled = false;
        this.policyEncryptor = EncryptorType.NONE;
        this.devKey = "";
        this.firebaseOptions = null;
        this.attachFirebaseApp = false;
        throw new RuntimeException(strings[3]);
    }

    private RenreTraOptions(Builder builder) {
        int branchFlag = RenreTra.branchFlag;
        this.policyDataEnabled = false;
        this.loggingEnabled = false;
        this.devKey = "";
        this.attachFirebaseApp = false;
        if(branchFlag == 0) {
            if(builder == null) throw new NullPointerException(strings[4]);
            this.retrieveDeviceIdEnabled = builder.retrieveDeviceIdEnabled;
            this.policyDataEnabled = builder.policyDataEnabled;
            this.loggingEnabled = builder.loggingEnabled;
            this.devKey = builder.devKey;
            this.policyEncryptor = builder.policyEncryptor;
            this.firebaseOptions = builder.firebaseOptions;
            this.attachFirebaseApp = builder.attachFirebaseApp;
        }
        if(branchFlag == 0 && !this.attachFirebaseApp) return;
        if(this.firebaseOptions == null) {
            Logger.info(strings[1]);
            FirebaseApp.initializeApp(builder.context);
            if(branchFlag == 0) return;
        }
        FirebaseApp.initializeApp(builder.context, this.firebaseOptions);
    }

    public String getDevKey() {
        return devKey;
    }

    public FirebaseOptions getFirebaseOptions() {
        return firebaseOptions;
    }

    public EncryptorType getPolicyEncryptor() {
        return policyEncryptor;
    }

    public boolean isAttachFirebaseApp() {
        return attachFirebaseApp;
    }

    public boolean isEnableLogging() {
        return this.loggingEnabled;
    }

    public boolean isPolicyDataEnabled() {
        return this.policyDataEnabled;
    }

    public boolean isRetrieveDeviceIdEnabled() {
        return this.retrieveDeviceIdEnabled;
    }

    public static class Builder {
        private static final String[] strings = decodeStrings(5,
                new String[]{"", ""},
                new char[]{'\u0019', '\u0013'},
                new int[]{79, 91, 46, 84, 118, 39, 8});

        private Context context;
        private boolean retrieveDeviceIdEnabled;
        private boolean policyDataEnabled = false;
        private boolean loggingEnabled;
        private String devKey;
        private EncryptorType policyEncryptor;
        private FirebaseOptions firebaseOptions;
        private boolean attachFirebaseApp;

        public Builder(Context context) {
            this.attachFirebaseApp = false;
            this.retrieveDeviceIdEnabled = false;
            this.devKey = "";
            this.loggingEnabled = false;
            this.firebaseOptions = null;
            this.policyEncryptor = EncryptorType.NONE;
            this.context = context;
            if(RenreTraPrefManager.branchFlagTrigger) RenreTra.branchFlag++;
        }

        public Builder attachFirebaseApp() {
            this.attachFirebaseApp = true;
            return this;
        }

        public RenreTraOptions build() {
            return new RenreTraOptions(this);
        }

        public Builder enableLogging() {
            this.loggingEnabled = true;
            return this;
        }

        public Builder enablePolicyData() {
            this.policyDataEnabled = true;
            return this;
        }

        public Builder enableRetrieveDeviceId() {
            int branchFlag = RenreTra.branchFlag;
            boolean hasPermission = AppUtil.hasPermission(this.context, strings[2]);
            if(branchFlag == 0) {
                if(hasPermission) {
                    this.retrieveDeviceIdEnabled = true;
                    return this;
                }
                Log.e(strings[3], strings[4]);
            }
            this.retrieveDeviceIdEnabled = false;
            return this;
        }

        public Builder withDevKey(String key) {
            if(TextUtils.isEmpty(key)) throw new NullPointerException(strings[0]);
            this.devKey = key;
            return this;
        }

        public Builder withFirebaseOptions(FirebaseOptions options) {
            if(RenreTra.branchFlag == 0) {
                if(!this.attachFirebaseApp) throw new RuntimeException(strings[1] + this.attachFirebaseApp);
                this.firebaseOptions = options;
                return this;
            }
            return this;
        }

        public Builder withPolicyEncryptor(EncryptorType encryptor) {
            this.policyEncryptor = encryptor;
            return this;
        }
    }
}
