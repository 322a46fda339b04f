/*
 * Writes one text line per visited index node, indented by depth. A leaf line shows its id,
 * initialized flag and comma-separated keys, and any other node shows its id, or ROOT when the id
 * is null, and its flag. Output goes to a given writer, or by default to buffered standard output,
 * and is flushed after each line.
 */
package jp.syvevik.adv.common.cache.impl.utils;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

import jp.syvevik.adv.common.cache.index.Leaf;
import jp.syvevik.adv.common.cache.index.Node;

import org.apache.commons.lang.SystemUtils;

public class DumpingVisitor<K, V> implements Node.Visitor<K, V> {
	private static final String DEFAULT_INDENT = "      ";
	
	private final String indent;
	private final Writer writer;
	
	public DumpingVisitor() {
		this(new BufferedWriter(new OutputStreamWriter(System.out)));
	}
	
	public DumpingVisitor(Writer writer) {
		this(writer, DEFAULT_INDENT);
	}
	
	public DumpingVisitor(Writer writer, String indent) {
		this.writer = writer;
		this.indent = indent;
	}
	
	@Override
	public void visit(Node<K, V> node) {
		try {
			StringBuilder sb = new StringBuilder();
			// A node at depth 2 gets the indent twice, 12 spaces with the default.
			for (int i = 0; i < node.getDepth(); i++) {
				sb.append(indent);
			}
			if (Leaf.class.isAssignableFrom(node.getClass())) {
				sb.append(node.getId());
				sb.append("[").append(node.isInitialized()).append("]");
				sb.append("[");
				Leaf<K, V> leaf = (Leaf<K, V>) node;
				Iterator<K> iter = leaf.getKeys().iterator();
				while (iter.hasNext()) {
					sb.append(iter.next());
					// Adds a comma only when another key follows, so keys a and b print as [a,b].
					if (iter.hasNext()) {
						sb.append(",");
					}
				}
				sb.append("]");
			} else {
				sb.append(node.getId() == null ? "ROOT" : node.getId());
				sb.append("[").append(node.isInitialized()).append("]");
				sb.append(DEFAULT_INDENT);
			}
			sb.append(SystemUtils.LINE_SEPARATOR);
			writer.write(sb.toString());
			writer.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
