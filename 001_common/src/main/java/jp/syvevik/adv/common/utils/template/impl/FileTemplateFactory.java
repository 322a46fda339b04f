/*
 * Serves FreeMarker templates from the file system. Until setBaseDirs is called, the loader is a
 * single FileTemplateLoader built with no base directory argument. After that call, a
 * MultiTemplateLoader searches the given directories in list order, and the first one that holds a
 * name wins.
 */
package jp.syvevik.adv.common.utils.template.impl;

import freemarker.cache.FileTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.syvevik.adv.common.utils.FileUtils;
import jp.syvevik.adv.common.utils.template.Template;

public class FileTemplateFactory extends AbstractFreeMarkerTemplateFactory {
	private List<String> baseDirs;

	public FileTemplateFactory() {
		try {
			configuration.setTemplateLoader(new MultiTemplateLoader(new TemplateLoader[]{ new FileTemplateLoader() }));
		} catch (IOException e) {
			throw new RuntimeException("assertion failed, failed to set file template loader", e);
		}
	}

	@Override
	public Template getTemplate(String name) throws Exception {
		return new FreeMarkerTemplate(getConfiguration().getTemplate(name));
	}

	public List<String> getBaseDirs() {
		return baseDirs;
	}

	/**
	 * All loaders are built before any state changes, so a failing directory conversion leaves
	 * baseDirs and the active loader as they were. For example, with ["a", "b"], a name found in
	 * both is read from "a". An empty list leaves no directory to search, and a null list fails in
	 * the loop before anything changes.
	 */
	public void setBaseDirs(List<String> dirs) throws Exception {
		List<TemplateLoader> loaders = new ArrayList<>();
		for (String dir: dirs) {
			loaders.add(new FileTemplateLoader(FileUtils.toFile(dir)));
		}
		this.baseDirs = dirs;
		// Drops templates compiled from the old directories so that they are not served after the
		// switch.
		configuration.clearTemplateCache();
		configuration.setTemplateLoader(new MultiTemplateLoader(loaders.toArray(new TemplateLoader[loaders.size()])));
	}
}
