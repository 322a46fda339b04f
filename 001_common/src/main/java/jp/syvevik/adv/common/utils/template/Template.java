/*
 * Renders a template from a model map into a writer or a returned string; Factory resolves
 * templates by ID.
 */
package jp.syvevik.adv.common.utils.template;

import java.io.Writer;
import java.util.Map;

public interface Template {

	public void evaluate(Map<String, ?> model, Writer writer) throws Exception;

	public String evaluate(Map<String, ?> model) throws Exception;

	public interface Factory {

		public Template getTemplate(String ID) throws Exception;

	}

}
