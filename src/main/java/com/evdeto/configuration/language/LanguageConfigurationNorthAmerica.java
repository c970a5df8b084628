/*
 * North America language set containing only English, rebuilt on every call. Its own static
 * getInstance keeps a cached instance separate from the base and sibling classes, and it is the
 * method a reflective lookup finds.
 */
package com.evdeto.configuration.language;

import java.util.ArrayList;
import java.util.List;

public class LanguageConfigurationNorthAmerica extends LanguageConfiguration {

	private static LanguageConfigurationNorthAmerica instance;

	public static LanguageConfigurationNorthAmerica getInstance() {
		if (instance == null) {
			instance = new LanguageConfigurationNorthAmerica();
		}
		return instance;
	}

	@Override
	public List<LanguageType> getLanguageTypes() {
		List<LanguageType> languageTypes = new ArrayList<LanguageType>();

		languageTypes.add(LanguageType.ENGLISH);

		return languageTypes;
	}

}
