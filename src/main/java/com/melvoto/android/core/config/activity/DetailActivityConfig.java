/*
 * Adds nothing to BaseConfig; detail activities carry only version and type.
 */
package com.melvoto.android.core.config.activity;

import com.melvoto.android.core.config.BaseConfig;

public class DetailActivityConfig extends BaseConfig {
}
