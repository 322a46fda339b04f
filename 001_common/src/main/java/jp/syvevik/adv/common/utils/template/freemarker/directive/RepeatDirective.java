/*
 * Custom FreeMarker directive that first checks its named parameters, rejecting unknown names,
 * non-numeric values and a missing or negative iteration count. Only after that does it render the
 * nested body into the environment's current output, once per pass, updating the single optional
 * loop variable before each pass.
 */
package jp.syvevik.adv.common.utils.template.freemarker.directive;

import freemarker.core.Environment;
import freemarker.template.SimpleNumber;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

/**
 * Renders the nested body "iteration" times, optionally exposing the current
 * index (starting at "offset") as the loop variable.
 */
public class RepeatDirective implements TemplateDirectiveModel {

	private static final String PARAM_NAME_ITERATION = "iteration";
	private static final String PARAM_NAME_OFFSET = "offset";

	@Override
	public void execute(final Environment env, @SuppressWarnings("rawtypes") final Map params,
			final TemplateModel[] variables, final TemplateDirectiveBody body) throws TemplateException,
			IOException {
		// Only variables[0] is ever assigned below, so a second loop variable is refused up front.
		if (variables.length > 1) {
			throw new TemplateModelException("At most one loop variable is allowed");
		}

		int paramOffset = 0;
		// -1 marks iteration as not yet supplied, since valid counts are 0 or more; offset
		// defaults to 0.
		int paramIteration = -1;
		@SuppressWarnings("unchecked")
		final Set<Map.Entry> entrySet = params.entrySet();
		for (final Map.Entry entry : entrySet) {
			final String name = (String) entry.getKey();
			final TemplateModel model = (TemplateModel) entry.getValue();

			if (name.equals(PARAM_NAME_ITERATION)) {
				if (model instanceof TemplateNumberModel) {
					// intValue drops any fraction, so iteration=2.7 gives two passes.
					paramIteration = ((TemplateNumberModel) model).getAsNumber().intValue();
					if (paramIteration < 0) {
						throw new TemplateModelException("The \"" + PARAM_NAME_ITERATION
								+ "\" parameter can't be negative");
					}
				} else {
					throw new TemplateModelException("The \"" + PARAM_NAME_ITERATION
							+ "\" parameter must be a number");
				}
			} else if (name.equals(PARAM_NAME_OFFSET)) {
				if (model instanceof TemplateNumberModel) {
					// Offset gets no range check, so a negative start index is accepted.
					paramOffset = ((TemplateNumberModel) model).getAsNumber().intValue();
				} else {
					throw new TemplateModelException("The \"" + PARAM_NAME_OFFSET
							+ "\" parameter must be a number");
				}
			} else {
				throw new TemplateModelException("Unsupported parameter: " + name);
			}
		}

		// This can only still be -1 when iteration never appeared, because a supplied negative
		// value already threw above.
		if (paramIteration < 0) {
			throw new TemplateModelException("The required \"" + PARAM_NAME_ITERATION
					+ "\" parameter is missing");
		}

		final Writer writer = env.getOut();
		// A call without a body renders nothing. With iteration=3 and offset=5, the body renders
		// three times with i = 5, 6, 7, and iteration=0 renders it zero times.
		if (body != null) {
			for (int i = paramOffset; i < paramOffset + paramIteration; i++) {
				if (variables.length > 0) {
					// The same slot is overwritten before each render, so the body always sees the
					// current index.
					variables[0] = new SimpleNumber(i);
				}
				body.render(writer);
			}
		}
	}

}
