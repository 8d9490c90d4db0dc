package com.symenix.android.base.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.symenix.android.base.R;
import com.symenix.android.base.util.ConfigParser;
import com.symenix.android.base.util.Logger;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/*===========================================================================
Config class.  Contains all client and core configuration values.
===========================================================================*/
public enum Config
{
    /**
     * The single enum constant makes Config one process-wide instance, and every caller shares the
     * same value map.
     */
    Instance;
    
    /*=======================================================================
    Internal config representation
    =======================================================================*/
    private SparseArray<String> mConfig = new SparseArray<String>();

    /*=======================================================================
    Loads all configs
    =======================================================================*/    
    public void load(Context pContext) throws XmlPullParserException, IOException
    {
        // Before we do anything, we need environment value
        String sEnvVal = null;
        // The environment file is parsed first because each entry in the core and app files may be
        // overridden per environment.
        List<ConfigParser.ConfigEntry> arrEntries = getConfigEntries(pContext, R.raw.app_env, "ApplicationEnvironment");
        for (ConfigParser.ConfigEntry entry : arrEntries)
        {
            // Id of the environment entry in the environment file
            if (entry.id == 100000)
            {
                // Only the default value of the environment entry is read, and its per-environment
                // overrides are ignored. If several entries carry this id, the last one wins.
                sEnvVal = entry.defaultValue;
            }
        }
        
        // Environment value is required
        if (TextUtils.isEmpty(sEnvVal)) throw new IOException();
        
        // Re-init
        if (mConfig == null)
        {
            // The map is only created when null, so a second load merges over earlier values
            // instead of clearing them.
            mConfig = new SparseArray<String>();
        }
        
        // Load appropriate core and app config xml for the environment
        loadConfig(pContext, R.raw.core_config, "CoreConfiguration", sEnvVal);
        // App config loads after core config, so an app entry with the same id replaces the core
        // value.
        loadConfig(pContext, R.raw.app_config, "ApplicationConfiguration", sEnvVal);

        // Dump out all config values
        for (int i = 0; i < mConfig.size(); i++)
        {
            Logger.d(String.format("Config[%s, id:%d, val:%s]", sEnvVal, mConfig.keyAt(i), mConfig.valueAt(i)));
        }
    }
    
    /*=======================================================================
    Loads app configs
    =======================================================================*/    
    public void loadAppConfig(SparseArray<String> pAppConfig)
    {
        String sVal;
        int nKey;
        for (int i = 0; i < pAppConfig.size(); i++)
        {
            nKey = pAppConfig.keyAt(i);
            sVal = pAppConfig.get(nKey);
            // Entries here overwrite any value with the same id from load(). A null value is
            // stored as null, not removed.
            mConfig.put(nKey, sVal);
            
            // Dump out config value
            Logger.d(String.format("Config[id:%d, val:%s]", nKey, ((sVal != null) ? sVal : "NULL")));
        }
    }
    
    /*=======================================================================
    Get core config value as custom type boolean
    =======================================================================*/  
    public boolean getConfigBoolVal(int pConfigID)
    {
        // A missing id gives null, which parseBoolean treats as false rather than throwing.
        return Boolean.parseBoolean(getConfigStrVal(pConfigID));
    }
    
    /*=======================================================================
    Get core config value as custom type int
    =======================================================================*/      
    public int getConfigIntVal(int pConfigID)
    {
        // Throws NumberFormatException when the id is missing or the value is not a whole number
        // in int range.
        return Integer.parseInt(getConfigStrVal(pConfigID));
    }
    
    /*=======================================================================
    Get core config value as custom type long
    =======================================================================*/      
    public long getConfigLongVal(int pConfigID)
    {
        // Throws NumberFormatException when the id is missing or the value is not a whole number
        // in long range.
        return Long.parseLong(getConfigStrVal(pConfigID));
    }
    
    /*=======================================================================
    Get core config value as custom type double
    =======================================================================*/  
    public double getConfigDoubleVal(int pConfigID)
    {
        // A missing id throws NullPointerException here, unlike the int and long getters.
        return Double.parseDouble(getConfigStrVal(pConfigID));
    }    
    
    /*=======================================================================
    Get core config custom type string
    =======================================================================*/    
    public String getConfigStrVal(int pConfigID)
    {
        // Returns null for any id that no load has stored.
        return mConfig.get(pConfigID);
    }
    
    /*=======================================================================
    Load configs from xml file
    =======================================================================*/
    private void loadConfig(Context pContext, int pRawIndex, String pRootElementName, String pEnv) throws XmlPullParserException, IOException
    {
        List<ConfigParser.ConfigEntry> arrEntries = getConfigEntries(pContext, pRawIndex, pRootElementName);
        for (ConfigParser.ConfigEntry entry : arrEntries)
        {
            readConfigValue(entry, pEnv);
        }    
    }
    
    /*=======================================================================
    Get config values from a xml file
    =======================================================================*/
    private List<ConfigParser.ConfigEntry> getConfigEntries(Context pContext, int pRawIndex, String pRootElementName) throws XmlPullParserException, IOException
    {
        // Parse config
        ConfigParser parser = new ConfigParser();      
        // A new parser is built on every call, so no parser state carries over between files.
        return parser.parse(pContext, pRawIndex, pRootElementName);
    }    
    
    /*=======================================================================
    Read specific config
    =======================================================================*/
    private void readConfigValue(ConfigParser.ConfigEntry pConfigEntry, String pEnv)
    {
        // Environment override?
        String sVal = pConfigEntry.defaultValue;
        if (!TextUtils.isEmpty(pEnv))
        {
            // An override replaces the default only when its key equals the environment string
            // exactly. A present but empty override still replaces the default.
            if (pConfigEntry.envEntries != null && pConfigEntry.envEntries.containsKey(pEnv))
            {
                sVal = pConfigEntry.envEntries.get(pEnv);
            }
        }
        
        // Store it!
        mConfig.put(pConfigEntry.id, sVal);        
    }    
}
