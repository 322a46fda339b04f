/*
 * Writes one text line per visited node to a Writer: indentation by depth, right-aligned total
 * size, share of the root's size as a percentage, name, class-profile size and class name, and the
 * reference count when above one. Each line is flushed at once, and write errors are printed and
 * swallowed so the traversal goes on.
 */
package jp.syvevik.adv.common.utils.profiling.impl;

import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import jp.syvevik.adv.common.utils.profiling.ClassProfile;
import jp.syvevik.adv.common.utils.profiling.ObjectProfile;
import jp.syvevik.adv.common.utils.profiling.ProfileVisitor;

import org.apache.commons.lang.SystemUtils;

public class DumpingVisitor implements ProfileVisitor {

	private static final String DEFAULT_INDENT = "    ";
	private static final int DEFAULT_MIN_DIGITS_OF_SIZE = 4;

	private final Writer writer;
	private final DecimalFormat format;

	private String indent;
	private int minDigitsOfSize;

	public DumpingVisitor(Writer writer) {
		this(writer, DEFAULT_INDENT);
	}

	public DumpingVisitor(Writer writer, String indent) {
		this.writer = writer;
		this.indent = indent;
		this.minDigitsOfSize = DEFAULT_MIN_DIGITS_OF_SIZE;
		// The percent format uses the default locale with exactly one decimal; in an English
		// locale 0.125 prints as 12.5%.
		this.format = (DecimalFormat) NumberFormat.getPercentInstance();
		format.setMaximumFractionDigits(1);
		format.setMinimumFractionDigits(1);
	}

	public String getIndent() {
		return indent;
	}

	public void setIndent(String indent) {
		this.indent = indent;
	}

	public int getMinDigitsOfSize() {
		return minDigitsOfSize;
	}

	public void setMinDigitsOfSize(int minDigitsOfSize) {
		this.minDigitsOfSize = minDigitsOfSize;
	}

	@Override
	public void visit(ObjectProfile node) {
		try {
			StringBuilder sb = new StringBuilder();

			int depth = node.getDepth();
			for (int i = 0; i < depth; i++) {
				sb.append(indent);
			}

			int digitsOfSize = 0;
			// Counts decimal digits for padding: 123 has 3, so the default minimum of 4 adds one
			// space; a size of 0 counts no digits and gets 4 spaces.
			for (int size = node.getSize(); size > 0; size /= 10) {
				digitsOfSize++;
			}
			for (int i = digitsOfSize; i < minDigitsOfSize; i++) {
				sb.append(" ");
			}
			sb.append(node.getSize());

			ObjectProfile root = node.getRoot();
			// The root line omits the percentage, since it would be the root's share of itself.
			if (node != root) {
				sb.append(" (");
				sb.append(format.format(((double) node.getSize())
						/ ((double) root.getSize())));
				sb.append(")");
			}

			sb.append(" -> ").append(node.getName());

			sb.append(" {");
			ClassProfile cp = node.getClassProfile();
			if (cp != null) {
				sb.append(cp.getSize());
				sb.append(", ");
				// Anonymous and local classes have no canonical name, so null is appended as text
				// for them.
				sb.append(cp.getTarget().getCanonicalName());
			}
			sb.append("}");

			if (node.getReferenceCount() > 1) {
				sb.append(" {");
				sb.append("reference count:");
				sb.append(node.getReferenceCount());
				sb.append("}");
			}

			sb.append(SystemUtils.LINE_SEPARATOR);

			writer.write(sb.toString());
			writer.flush();
		} catch (Exception e) {
			// 吐き捨てる
			e.printStackTrace();
		}
	}
}
