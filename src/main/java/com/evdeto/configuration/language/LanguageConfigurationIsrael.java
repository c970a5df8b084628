/*
 * Israel language set: a new list of Hebrew then English on each call, with no German. It declares
 * its own static getInstance and cached instance, separate from the base class's.
 */
package com.evdeto.configuration.language;

import java.util.ArrayList;
import java.util.List;

public class LanguageConfigurationIsrael extends LanguageConfiguration {
	
	private static LanguageConfigurationIsrael instance;
	
	public static LanguageConfigurationIsrael getInstance() {
		if (instance == null) {
			instance = new LanguageConfigurationIsrael();
		}
		return instance;
	}

	@Override
	public List<LanguageType> getLanguageTypes() {
		List<LanguageType> languageTypes = new ArrayList<LanguageType>();

		languageTypes.add(LanguageType.HEBREW);
		languageTypes.add(LanguageType.ENGLISH);

		return languageTypes;
	}
}
