/*
 * Static helpers that render one-off template text, given as a String or a Reader, either into a
 * Writer or as a returned String. Each call builds its own StringTemplateFactory, registers the
 * text under a fixed ID, fetches it back by that ID and evaluates it, so calls share no template
 * state.
 */
package jp.syvevik.adv.common.utils.template;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;

import jp.syvevik.adv.common.utils.template.impl.StringTemplateFactory;

import org.apache.commons.io.IOUtils;

public final class Templates {

	/**
	 * A single fixed key is enough because every call registers just one template in a factory it
	 * created itself.
	 */
	private static final String DUMMY_NAME = "DUMMY_NAME";

	public static String evaluate(final Reader template, final Map<String, ?> model) throws Exception {
		final StringTemplateFactory factory = new StringTemplateFactory();

		final String templateId = DUMMY_NAME;
		// The Reader is read fully into a String before registration, and it is not closed here.
		factory.addTemplate(templateId, IOUtils.toString(template));

		final Template tpl = factory.getTemplate(templateId);

		return tpl.evaluate(model);
	}

	public static String evaluate(final String template, final Map<String, ?> model) throws Exception {
		final StringTemplateFactory factory = new StringTemplateFactory();

		final String templateId = DUMMY_NAME;
		factory.addTemplate(templateId, template);

		final Template tpl = factory.getTemplate(templateId);

		return tpl.evaluate(model);
	}

	public static void evaluate(final Reader template, final Map<String, ?> model,
			final Writer writer) throws Exception {
		final StringTemplateFactory factory = new StringTemplateFactory();

		final String templateId = DUMMY_NAME;
		// The caller keeps both the Reader and the Writer; neither is closed by this method.
		factory.addTemplate(templateId, IOUtils.toString(template));

		final Template tpl = factory.getTemplate(templateId);

		tpl.evaluate(model, writer);
	}

	public static void evaluate(final String template, final Map<String, ?> model,
			final Writer writer) throws Exception {
		final StringTemplateFactory factory = new StringTemplateFactory();

		final String templateId = DUMMY_NAME;
		factory.addTemplate(templateId, template);

		final Template tpl = factory.getTemplate(templateId);

		tpl.evaluate(model, writer);
	}

}
