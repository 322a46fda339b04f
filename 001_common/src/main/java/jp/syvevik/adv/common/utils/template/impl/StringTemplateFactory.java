/*
 * Serves FreeMarker templates from in-memory strings keyed by name. The constructor installs a
 * StringTemplateLoader, which maps each name to a StringTemplateSource holding the text and the
 * time it was last set. FreeMarker reads that text and timestamp through the loader. The template
 * getters and setters cast the configuration's loader, so they need that loader still to be in
 * place. A Configuration swapped in through setConfiguration with another loader makes them throw
 * ClassCastException.
 */
package jp.syvevik.adv.common.utils.template.impl;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.syvevik.adv.common.utils.template.Template;

public class StringTemplateFactory extends AbstractFreeMarkerTemplateFactory {
	public StringTemplateFactory() {
		configuration.setTemplateLoader(new StringTemplateLoader());
	}

	@Override
	public Template getTemplate(String name) throws Exception {
		return new AbstractFreeMarkerTemplateFactory.FreeMarkerTemplate(configuration.getTemplate(name));
	}

	public Map<String, String> getTemplates() {
		StringTemplateLoader loader = (StringTemplateLoader) configuration.getTemplateLoader();
		return loader.getTemplates();
	}

	public void setTemplates(Map<String, String> templates) {
		StringTemplateLoader loader = (StringTemplateLoader) configuration.getTemplateLoader();
		loader.setTemplates(templates);
		// Compiled templates are dropped, so replaced ones are used at once rather than after
		// FreeMarker's update delay.
		configuration.clearTemplateCache();
	}

	public void addTemplate(String name, String template) {
		StringTemplateLoader loader = (StringTemplateLoader) configuration.getTemplateLoader();
		loader.addTemplate(name, template);
		// Clearing the cache makes the next getTemplate for this name compile the new text.
		configuration.clearTemplateCache();
	}

	protected static class StringTemplateLoader implements TemplateLoader {
		/**
		 * A concurrent map, so FreeMarker lookups can run while templates are being added.
		 */
		private final ConcurrentHashMap<String, StringTemplateSource> templates;
		
		public StringTemplateLoader() {
			templates = new ConcurrentHashMap<>();
		}
		
		@Override
		public Object findTemplateSource(String name) throws IOException {
			// An unknown name yields null, which FreeMarker reports as a missing template.
			return templates.get(name);
		}

		@Override
		public void closeTemplateSource(Object templateSource) throws IOException {
			// do nothing
		}

		@Override
		public Reader getReader(Object templateSource, String encoding) throws IOException {
			// The encoding argument is not used, because the source is already a String.
			return new StringReader(((StringTemplateSource) templateSource).getTemplate());
		}

		@Override
		public long getLastModified(Object templateSource) {
			return ((StringTemplateSource) templateSource).getLastModified();
		}

		public Map<String, String> getTemplates() {
			// Returns a copy of the names and texts, so edits to the result do not reach the
			// loader.
			Map<String, String> r = new HashMap<>();
			for (Map.Entry<String, StringTemplateSource> entry: templates.entrySet()) {
				r.put(entry.getKey(), entry.getValue().getTemplate());
			}
			return r;
		}
		
		public void setTemplates(Map<String, String> templates) {
			// Names absent from the new map are removed, and every entry gets a new source with a
			// new timestamp.
			this.templates.clear();
			for (Map.Entry<String, String> entry: templates.entrySet()) {
				addTemplate(entry.getKey(), entry.getValue());
			}
		}
		
		/**
		 * An existing name keeps its source object, whose text is replaced and timestamp advanced,
		 * so FreeMarker sees the change. If two threads add the same new name at once, putIfAbsent
		 * lets one source win; the other thread adopts it and then writes its own text. This
		 * leaves one source per name.
		 */
		public void addTemplate(String name, String template) {
			StringTemplateSource source = templates.get(name);
			if (source == null) {
				source = new StringTemplateSource(name, template);
				StringTemplateSource existing = templates.putIfAbsent(name, source);
				if (existing != null) {
					source = existing;
				}
			}
			source.setTemplate(template);
		}
	}
	
	/**
	 * Equality and hash code use only the name, not the text or timestamp.
	 */
	protected static class StringTemplateSource {
		private String name;
		private String template;
		private long lastModified;
		
		public StringTemplateSource(String name, String template) {
			this.name = name;
			this.template = template;
			this.lastModified = System.currentTimeMillis();
		}
		
		public int hashCode() {
			return name.hashCode();
		}
		
		public boolean equals(Object obj) {
			if (obj instanceof StringTemplateSource) {
				return name.equals(((StringTemplateSource) obj).name);
			}
			return false;
		}
		
		public String getName() {
			return name;
		}
		
		public String getTemplate() {
			return template;
		}
		
		public void setTemplate(String template) {
			this.template = template;
			// FreeMarker compares this timestamp with the one it cached to decide whether to
			// reload the template.
			this.lastModified = System.currentTimeMillis();
		}
		
		public long getLastModified() {
			return lastModified;
		}
	}
}
