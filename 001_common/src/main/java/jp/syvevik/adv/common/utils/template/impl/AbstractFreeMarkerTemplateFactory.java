/*
 * Wraps a FreeMarker Configuration so that subclasses can hand out Template objects that render a
 * model into a string or a writer. The constructor builds a fresh Configuration with a handler
 * that logs and rethrows each template error. The locale, encoding and format accessors all
 * delegate to whichever Configuration is current. Subclasses install a template loader and
 * implement getTemplate against that configuration.
 */
package jp.syvevik.adv.common.utils.template.impl;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvevik.adv.common.utils.template.Template;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFreeMarkerTemplateFactory implements Template.Factory {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractFreeMarkerTemplateFactory.class);
	
	protected Configuration configuration;
	/**
	 * Starts as true; it is an AtomicBoolean, so a change made on one thread is seen by others.
	 */
	protected final AtomicBoolean verbose = new AtomicBoolean(true);

	public AbstractFreeMarkerTemplateFactory() {
		configuration = new Configuration();

		configuration.setTemplateExceptionHandler(new Handler());
	}

	public boolean isVerbose() {
		return verbose.get();
	}

	public void setVerbose(boolean verbose) {
		this.verbose.set(verbose);
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * The replacement does not carry over the logging handler or any loader a subclass constructor
	 * installed unless it already has them, and all later accessors act on it.
	 */
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public Locale getLocale() {
		return configuration.getLocale();
	}

	public void setLocale(Locale locale) {
		configuration.setLocale(locale);
	}

	public String getEncoding() {
		// Encoding is looked up against the current locale, so the answer changes when setLocale
		// is called.
		return configuration.getEncoding(getLocale());
	}

	public void setEncoding(String encoding) {
		// Stores the encoding for the locale current at call time, so an encoding set before
		// setLocale stays tied to the old locale.
		configuration.setEncoding(getLocale(), encoding);
	}

	public String getDateFormat() {
		return configuration.getDateFormat();
	}

	public void setDateFormat(String dateFormat) {
		configuration.setDateFormat(dateFormat);
	}

	public String getDateTimeFormat() {
		return configuration.getDateTimeFormat();
	}

	public void setDateTimeFormat(String dateTimeFormat) {
		configuration.setDateTimeFormat(dateTimeFormat);
	}

	public String getNumberFormat() {
		return configuration.getNumberFormat();
	}

	public void setNumberFormat(String numberFormat) {
		configuration.setNumberFormat(numberFormat);
	}

	/**
	 * Adapts one compiled FreeMarker template to the project's Template interface; both evaluate
	 * overloads pass the model straight to process.
	 */
	protected static class FreeMarkerTemplate implements Template {
		private final freemarker.template.Template template;

		public FreeMarkerTemplate(freemarker.template.Template template) {
			this.template = template;
		}

		@Override
		public String evaluate(Map<String, ?> model) throws Exception {
			// Buffers the whole output in memory before returning it; the Writer overload streams
			// instead.
			StringWriter writer = new StringWriter();
			template.process(model, writer);
			return writer.toString();
		}

		@Override
		public void evaluate(Map<String, ?> model, Writer writer) throws Exception {
			template.process(model, writer);
		}
	}

	protected static class Handler implements TemplateExceptionHandler {
		@Override
		public void handleTemplateException(TemplateException te, Environment env, Writer out) throws TemplateException {
			LOGGER.error("unhandled template exception", te);
			throw te;
		}
	}
}
