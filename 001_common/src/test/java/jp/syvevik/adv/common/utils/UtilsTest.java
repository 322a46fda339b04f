/*
 * Exercises the common utility packages one test at a time, each building its own objects and
 * checking them by round trips or fixed expected values: CSV printed then parsed, Japanese era
 * dates and kana width conversions, id generators, a reader for the Java serialization stream,
 * templates, proxies, the event manager and the object profiler. The nested types are fixtures
 * only. Pair, Mixed and the Base hierarchy are written with ObjectOutputStream and read back.
 * Named, Aware and Bean give the proxy factories interfaces and a target. Kind is shared by the
 * serialization fixtures and the event test.
 */
package jp.syvevik.adv.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.syvevik.adv.common.utils.converter.HalfFullConverter;
import jp.syvevik.adv.common.utils.converter.HiraganaKatakanaConverter;
import jp.syvevik.adv.common.utils.csv.CsvParser;
import jp.syvevik.adv.common.utils.csv.CsvPrinter;
import jp.syvevik.adv.common.utils.csv.impl.StreamingCsvParser;
import jp.syvevik.adv.common.utils.csv.impl.StreamingCsvPrinter;
import jp.syvevik.adv.common.utils.date.DateJp;
import jp.syvevik.adv.common.utils.date.DateJpEra;
import jp.syvevik.adv.common.utils.date.DateTimeUtils;
import jp.syvevik.adv.common.utils.event.Event;
import jp.syvevik.adv.common.utils.event.EventListener;
import jp.syvevik.adv.common.utils.event.impl.DefaultEventManager;
import jp.syvevik.adv.common.utils.generator.BoundReachedException;
import jp.syvevik.adv.common.utils.generator.GenerationTimeoutException;
import jp.syvevik.adv.common.utils.generator.id.IdLoader;
import jp.syvevik.adv.common.utils.generator.id.impl.CachedIdGenerator;
import jp.syvevik.adv.common.utils.generator.id.impl.IntegerGenerator;
import jp.syvevik.adv.common.utils.profiling.ObjectProfile;
import jp.syvevik.adv.common.utils.profiling.impl.BasicObjectProfiler;
import jp.syvevik.adv.common.utils.proxy.BeanProxyFactory;
import jp.syvevik.adv.common.utils.proxy.GenericProxyFactory;
import jp.syvevik.adv.common.utils.proxy.ProxyAware;
import jp.syvevik.adv.common.utils.serialization.format.TcClass;
import jp.syvevik.adv.common.utils.serialization.format.TcEnum;
import jp.syvevik.adv.common.utils.serialization.format.TcReference;
import jp.syvevik.adv.common.utils.serialization.format.XObjectInputStream;
import jp.syvevik.adv.common.utils.template.Templates;
import jp.syvevik.adv.common.utils.template.impl.StringTemplateFactory;

import org.junit.Test;

/** CSV, Japanese dates and kana, ids, serialization reader, templates, proxies, events and the object profiler. */
public class UtilsTest {

    @Test
    public void csvPrintedThenParsedGivesTheSameCells() throws Exception {
        // The cells hold a separator, quote marks, multibyte text and an empty value; since the
        // parser must return them unchanged, printer and parser have to agree on quoting, escaping
        // and character encoding.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CsvPrinter printer = new StreamingCsvPrinter(out);
        printer.open();
        printer.write(new String[] { "a", "b,c", "日本" });
        printer.write(new String[] { "1", "\"q\"", "" });
        // The printer is closed before its bytes are taken, so anything it still holds reaches the
        // byte array the parser reads.
        printer.close();

        CsvParser parser = new StreamingCsvParser(new ByteArrayInputStream(out.toByteArray()));
        parser.open();
        // read returns the rows at once, one String array per written row, in the order they were
        // written.
        List<String[]> lines = parser.read();
        parser.close();
        assertEquals(2, lines.size());
        assertArrayEquals(new String[] { "a", "b,c", "日本" }, lines.get(0));
        assertArrayEquals(new String[] { "1", "\"q\"", "" }, lines.get(1));
    }

    @Test
    public void japaneseErasAndKanaConversions() {
        // The text is era year, month and day; Heisei 2 is expected as 1990 and month 3 as 2 in
        // DateTimeUtils.valueOf, which therefore counts months from 0, while day 4 stays 4;
        // toString gives the same text back.
        DateJp heisei = DateJp.valueOf(DateJpEra.Heisei, "2-3-4");
        assertEquals(DateTimeUtils.valueOf(1990, 2, 4), heisei.toDate());
        assertEquals("2-3-4", heisei.toString());
        // Era boundaries with zero-based months: 7 January 1989 is still Showa and the 8th is
        // Heisei year 1; 30 April 2019 is Heisei 31 and 1 May 2019 is Reiwa; 1 June 2024 is Reiwa
        // 6, that is 2024 - 2019 + 1.
        assertEquals(DateJpEra.Showa, new DateJp(DateTimeUtils.valueOf(1989, 0, 7)).getEra());
        assertEquals(DateJpEra.Heisei, new DateJp(DateTimeUtils.valueOf(1989, 0, 8)).getEra());
        assertEquals(1, new DateJp(DateTimeUtils.valueOf(1989, 0, 8)).getYear());
        assertEquals(DateJpEra.Heisei, new DateJp(DateTimeUtils.valueOf(2019, 3, 30)).getEra());
        assertEquals(31, new DateJp(DateTimeUtils.valueOf(2019, 3, 30)).getYear());
        assertEquals(DateJpEra.Reiwa, new DateJp(DateTimeUtils.valueOf(2019, 4, 1)).getEra());
        assertEquals(6, new DateJp(DateTimeUtils.valueOf(2024, 5, 1)).getYear());
        try {
            // A year part that is not a number must be refused with IllegalArgumentException
            // rather than read as some year.
            DateJp.valueOf(DateJpEra.Heisei, "x-1-1");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        assertEquals("カタカナ", HiraganaKatakanaConverter.toKatakana("かたかな"));
        // Each voiced full-width letter becomes two half-width characters, the base kana plus a
        // separate voicing mark, so two letters give four characters; toFullWidthKana must join
        // each pair back into one letter.
        assertEquals("ｶﾞｷﾞ", HalfFullConverter.toHalfWidthKana("ガギ"));
        assertEquals("ガギ", HalfFullConverter.toFullWidthKana("ｶﾞｷﾞ"));
        assertEquals("ＡＢ１", HalfFullConverter.toFullWidthLatin("AB1"));
    }

    /**
     * The timeout turns a generator that blocks instead of throwing into a failed test rather than
     * a hung run.
     */
    @Test(timeout = 10000)
    public void idGeneratorsCountUpReloadAndStopAtTheirBound() throws Exception {
        // Started at MAX_VALUE - 1, the generator hands out MAX_VALUE first; one more would
        // overflow, so the second call must throw BoundReachedException instead of wrapping to a
        // negative id.
        IntegerGenerator ints = new IntegerGenerator(Integer.MAX_VALUE - 1);
        assertEquals(Integer.valueOf(Integer.MAX_VALUE), ints.nextId());
        try {
            ints.nextId();
            fail();
        } catch (BoundReachedException expected) {
        }

        // A one-element array serves as a counter the anonymous loader can change. Load n returns
        // 10n+1 to 10n+3, so seven calls span three loads: 1, 2, 3, then 11, 12, 13, then 21; the
        // expected list shows ids come out batch by batch in load order.
        final int[] loads = { 0 };
        CachedIdGenerator<Long> cached = new CachedIdGenerator<Long>(new IdLoader<Long>() {
            public List<Long> load() {
                long base = 10L * loads[0]++;
                return Arrays.asList(base + 1, base + 2, base + 3);
            }
        });
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < 7; i++) {
            ids.add(cached.nextId());
        }
        cached.dispose();
        assertEquals(Arrays.asList(1L, 2L, 3L, 11L, 12L, 13L, 21L), ids);

        // a loader that finds no ids makes nextId give up once its timeout is spent
        CachedIdGenerator<Long> none = new CachedIdGenerator<Long>(new IdLoader<Long>() {
            public List<Long> load() {
                return Collections.emptyList();
            }
        });
        none.setVerbose(false);
        try {
            none.nextId(300, TimeUnit.MILLISECONDS);
            fail();
        } catch (GenerationTimeoutException expected) {
        }
        none.dispose();
    }

    /** Two fields share one String, so the second is written as a back reference; so are the
     * second array field and the second value of one enum type. */
    static class Pair implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Serialization writes primitive fields first and then object fields sorted by name, so
         * first comes before names and second, numbers before sameNumbers, and kind before
         * otherKind; that order decides which field carries the value and which the back reference
         * checked in the test.
         */
        String first;
        String second;
        int[] numbers = { 1, 2 };
        int[] sameNumbers = numbers;
        /**
         * The array holds the shared String again, another String and a null, so the reader must
         * handle a reference, a new object and a null as array elements.
         */
        Object[] names;
        /**
         * Declared as Object but holding a long[], so the reader must take the element type from
         * the stream, not from the field declaration.
         */
        Object held = new long[] { 3 };
        Kind kind = Kind.A;
        Kind otherKind = Kind.B;
    }

    @Test
    public void serializationReaderResolvesBackReferences() throws Exception {
        Pair p = new Pair();
        p.first = "shared";
        p.second = p.first;
        p.names = new Object[] { p.first, "other", null };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        oos.writeObject(p);
        oos.close();

        // readClass reads the top-level object into a TcClass whose fields are looked up by name;
        // a value already seen in the stream comes back as a TcReference whose target is the value
        // read the first time.
        TcClass c = new XObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readClass();
        assertEquals(Pair.class.getName(), c.getDescription().getName());
        assertEquals("shared", c.getField("first").getValue());
        assertEquals("shared", ((TcReference) c.getField("second").getValue()).getTarget());
        assertArrayEquals(new int[] { 1, 2 }, (int[]) c.getField("numbers").getValue());
        Object[] names = (Object[]) c.getField("names").getValue();
        assertEquals("shared", ((TcReference) names[0]).getTarget());
        assertEquals("other", names[1]);
        assertEquals(null, names[2]);
        // assertSame shows the reference's target is the very array instance stored for numbers,
        // not an equal copy.
        assertSame(c.getField("numbers").getValue(), ((TcReference) c.getField("sameNumbers").getValue()).getTarget());
        assertArrayEquals(new long[] { 3 }, (long[]) c.getField("held").getValue());
        // Although B shares its enum type with kind's A, otherKind comes back as its own TcEnum
        // carrying the name B.
        assertEquals("B", ((TcEnum) c.getField("otherKind").getValue()).getName());
    }

    static class Base implements Serializable {
        private static final long serialVersionUID = 1L;
        int size = 1;
    }

    static class Left extends Base {
        private static final long serialVersionUID = 1L;
    }

    static class Right extends Base {
        private static final long serialVersionUID = 1L;
    }

    /** Right's superclass desc is written as a back reference to Left's. */
    static class Mixed implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The last character lies outside the Basic Multilingual Plane; the stream stores strings
         * in modified UTF-8, which writes it as two encoded surrogates that the reader must join
         * back into one character.
         */
        String name = "吉田𠮷";
        Object[] kinds = { Kind.A };
        /**
         * A two-dimensional array whose first row is null and whose second is a nested int[],
         * checked as rows[0] and rows[1] below.
         */
        int[][] rows = { null, { 1 } };
        /**
         * Object fields go out in name order (kinds, left, name, right, rows), so left is written
         * before right and carries Base's full description; right's then points back to it.
         */
        Base left = new Left();
        Base right = new Right();
    }

    @Test
    public void serializationReaderReadsJapaneseTextEnumElementsNullRowsAndSharedSuperclasses() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        oos.writeObject(new Mixed());
        oos.close();

        TcClass c = new XObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readClass();
        assertEquals("吉田𠮷", c.getField("name").getValue());
        assertEquals("A", ((TcEnum) ((Object[]) c.getField("kinds").getValue())[0]).getName());
        Object[] rows = (Object[]) c.getField("rows").getValue();
        assertEquals(null, rows[0]);
        assertArrayEquals(new int[] { 1 }, (int[]) rows[1]);
        // right still reads as a TcClass named Right even though its superclass description came
        // as a back reference.
        assertEquals(Right.class.getName(), ((TcClass) c.getField("right").getValue()).getDescription().getName());
    }

    @Test
    public void freeMarkerTemplateIsEvaluatedWithTheModel() throws Exception {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("name", "world");
        model.put("items", Arrays.asList("a", "b"));
        // The syntax is FreeMarker's: ${name} is replaced by the model value and the list
        // directive emits its body once per item, so the comma follows the last item too, giving
        // a,b,.
        assertEquals("hello world: a,b,", Templates.evaluate("hello ${name}: <#list items as i>${i},</#list>", model));

        // a template replaced under its name is used at once
        StringTemplateFactory factory = new StringTemplateFactory();
        factory.addTemplate("t", "old ${name}");
        assertEquals("old world", factory.getTemplate("t").evaluate(model));
        factory.addTemplate("t", "new ${name}");
        assertEquals("new world", factory.getTemplate("t").evaluate(model));
    }

    /**
     * The getter and setter make name a bean property, which BeanProxyFactory maps to the key
     * "name" of a backing map in the test.
     */
    public interface Named {
        String getName();

        void setName(String name);
    }

    /**
     * Adding ProxyAware lets the read-only proxy factory hand the proxy to the target through
     * setProxy, checked with assertSame below.
     */
    public interface Aware extends Named, ProxyAware {
    }

    public static class Bean implements Aware {
        private String name = "bean";
        /**
         * Package-private so the test can see which object setProxy received.
         */
        Object proxy;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setProxy(Object proxy) {
            this.proxy = proxy;
        }
    }

    @Test
    public void proxiesReachTheTargetAndReadOnlyProxiesRefuseSetters() throws Exception {
        final String[] ran = { null };
        Runnable hidden = new Runnable() {
            public void run() {
                ran[0] = "ran";
            }
        };
        // getProxy gives an object of the given interface; the call has to reach the target, which
        // records that it ran.
        GenericProxyFactory.getProxy(Runnable.class, hidden).run();
        assertEquals("ran", ran[0]);
        // the caller gets the target's own exception
        try {
            GenericProxyFactory.getProxy(Runnable.class, (Runnable) () -> {
                throw new IllegalStateException("boom");
            }).run();
            fail();
        } catch (IllegalStateException expected) {
        }

        Map<String, Object> values = new HashMap<String, Object>();
        values.put("name", "mapped");
        // The proxy reads and writes the property in the map it was given: after setName the
        // caller's own map holds changed.
        Named mapped = BeanProxyFactory.getProxy(Named.class, values);
        mapped.setName("changed");
        assertEquals("changed", values.get("name"));

        Bean bean = new Bean();
        // Because Bean is ProxyAware, creating the proxy passes the proxy to bean.setProxy;
        // getters reach the bean, while a setter call must end in some RuntimeException.
        Aware readOnly = BeanProxyFactory.getReadOnlyProxy(Aware.class, bean);
        assertSame(readOnly, bean.proxy);
        assertEquals("bean", readOnly.getName());
        try {
            readOnly.setName("x");
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            // The read-only proxy must pass the target's own exception through as well, as the
            // generic proxy does.
            BeanProxyFactory.getReadOnlyProxy(Aware.class, new Bean() {
                public String getName() {
                    throw new IllegalStateException("boom");
                }
            }).getName();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * Used both as the event type and as the enum value in the serialization fixtures.
     */
    enum Kind {
        A, B
    }

    /**
     * The test reads only getType; data and timestamp are fixed at null and 0.
     */
    static class KindEvent implements Event<Kind> {
        private static final long serialVersionUID = 1L;
        final Kind kind;

        KindEvent(Kind kind) {
            this.kind = kind;
        }

        public Kind getType() {
            return kind;
        }

        public Object getData() {
            return null;
        }

        public long getTimestamp() {
            return 0;
        }
    }

    @Test
    public void eventManagerDeliversOnlyTheTypesAListenerAskedFor() throws Exception {
        DefaultEventManager<Kind, KindEvent, EventListener<Kind, KindEvent>> manager =
                new DefaultEventManager<Kind, KindEvent, EventListener<Kind, KindEvent>>();
        // Both lists are read only after stop returns, so the assertions rely on every event
        // published before stop having been delivered by then.
        final List<Kind> all = Collections.synchronizedList(new ArrayList<Kind>());
        final List<Kind> onlyB = new ArrayList<Kind>();
        // Registered with no types, this listener must get events of every type.
        manager.addEventListener(new EventListener<Kind, KindEvent>() {
            public void onEvent(KindEvent event) {
                all.add(event.getType());
            }
        });
        // Registered with Kind.B, this listener must get the B event only.
        manager.addEventListener(new EventListener<Kind, KindEvent>() {
            public void onEvent(KindEvent event) {
                onlyB.add(event.getType());
            }
        }, Kind.B);
        manager.start();
        manager.publish(new KindEvent(Kind.A));
        manager.publish(new KindEvent(Kind.B));
        manager.stop();
        // The expected order A then B means delivery keeps publish order.
        assertEquals(Arrays.asList(Kind.A, Kind.B), all);
        assertEquals(Arrays.asList(Kind.B), onlyB);
        // Both registrations count, whatever types each asked for.
        assertTrue(manager.getEventListeners().size() == 2);
    }

    @Test
    public void objectProfilerSizesAnObjectGraphWithItsJdkParts() throws Exception {
        BasicObjectProfiler profiler = new BasicObjectProfiler();
        List<String> list = new ArrayList<String>(Arrays.asList("a", "bb"));
        // profile walks the object graph from the list: its size is positive and it has children,
        // so the walk goes on into the objects the list refers to.
        ObjectProfile profile = profiler.profile(list);
        assertTrue(profile.getSize() > 0);
        assertTrue(profile.getChildren().size() > 0);
        list.add("ccc");
        // sizeOf measures the graph as it is now, so after a third String is added the size must
        // exceed the earlier profile's.
        assertTrue(profiler.sizeOf(list) > profile.getSize());
    }
}
