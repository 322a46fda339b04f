/*
 * A plain stand-in for the FX trading server the client connects to (the real one is not
 * available): it lets every client job run; it is not the real server.
 */
package jp.syvevik.adv.standin;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.core.glossary.TradingSide;
import jp.renralin.syvevik.whitelabel.core.pricing.Rate;
import jp.renralin.syvevik.whitelabel.fix.client.biz.trading.ClientOrder;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.ListQuoteSubscriptionRequest;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.ListSessionRequest;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.LogoutSessionRequest;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.OrderNotification;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.QuoteSubscriptionNotification;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.RateNotification;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.SearchOrderRequest;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.SearchOrderResponse;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.SearchRateRequest;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.SearchRateResponse;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.SessionNotification;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.SubscribeQuoteRequest;
import jp.renralin.syvevik.whitelabel.fix.client.remoting.socket.message.TradingRequest;
import jp.renralin.syvevik.whitelabel.fix.common.util.QuoteSubscription;
import jp.syvevik.adv.common.application.shell.Console;
import jp.syvevik.adv.common.application.shell.Shell;
import jp.syvevik.adv.common.application.shell.impl.DefaultShellFactory;
import jp.syvevik.adv.common.net.socket.SocketMessageListener;
import jp.syvevik.adv.common.net.socket.SocketTransport;
import jp.syvevik.adv.common.net.socket.impl.netty.NettyAcceptor;
import jp.syvevik.adv.common.net.socket.impl.netty.util.CodecPipelineFactory;
import jp.syvevik.adv.common.utils.collections.map.FifoMap;
import jp.syvevik.adv.common.utils.concurrent.XThreadFactory;
import jp.syvevik.adv.common.utils.lifecycle.LifecycleUtils;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pushes moving prices of 32 currency pairs, answers searches, fills trades, keeps sessions and
 * quote subscriptions, and serves a remote shell. Usage: StandInServer [host [shellPort [fixPort]]].
 */
public class StandInServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(StandInServer.class);

    /** The pairs of the client with the starting mid price; the scale gives the decimals. */
    private static final String[][] PAIRS = {
        { "USD/JPY", "150.000" }, { "EUR/JPY", "162.000" }, { "GBP/JPY", "190.000" }, { "AUD/JPY", "98.000" },
        { "NZD/JPY", "90.000" }, { "CAD/JPY", "110.000" }, { "CHF/JPY", "170.000" }, { "ZAR/JPY", "8.00000" },
        { "EUR/USD", "1.08000" }, { "GBP/USD", "1.27000" }, { "AUD/USD", "0.65000" }, { "NZD/USD", "0.60000" },
        { "EUR/GBP", "0.85000" }, { "EUR/AUD", "1.66000" }, { "GBP/AUD", "1.95000" }, { "EUR/NZD", "1.80000" },
        { "GBP/NZD", "2.12000" }, { "AUD/NZD", "1.09000" }, { "USD/CAD", "1.36000" }, { "EUR/CAD", "1.47000" },
        { "GBP/CAD", "1.73000" }, { "AUD/CAD", "0.89000" }, { "NZD/CAD", "0.82000" }, { "USD/CHF", "0.88000" },
        { "EUR/CHF", "0.95000" }, { "GBP/CHF", "1.12000" }, { "AUD/CHF", "0.57000" }, { "NZD/CHF", "0.53000" },
        { "CAD/CHF", "0.65000" }, { "USD/ZAR", "18.50000" }, { "EUR/ZAR", "20.00000" }, { "GBP/ZAR", "23.50000" } };

    private static final int HISTORY = 50000;
    private static final BigDecimal LADDER_AMOUNT = new BigDecimal(1000000);

    private final String host;
    private final NettyAcceptor shellAcceptor;
    private final NettyAcceptor fixAcceptor;

    private final Map<CurrencyPair, BigDecimal> mids = new LinkedHashMap<CurrencyPair, BigDecimal>();
    private final Map<CurrencyPair, Rate> latest = new ConcurrentHashMap<CurrencyPair, Rate>();
    private final FifoMap<String, Rate> rates = new FifoMap<String, Rate>(HISTORY);
    private final FifoMap<String, ClientOrder> orders = new FifoMap<String, ClientOrder>(HISTORY);
    private final Map<CurrencyPair, QuoteSubscription> subscriptions = new LinkedHashMap<CurrencyPair, QuoteSubscription>();
    private final Map<Object, SessionNotification.Entry> sessions = new LinkedHashMap<Object, SessionNotification.Entry>();

    private final AtomicLong sequence = new AtomicLong();
    private final Random random = new Random();
    private final ScheduledExecutorService pricer = Executors.newSingleThreadScheduledExecutor(new XThreadFactory("pricer", true));
    /** Requests are served here, one at a time and off the Netty I/O threads. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new XThreadFactory("worker", true));

    public StandInServer(String host, int shellPort, int fixPort) {
        this.host = host;
        this.shellAcceptor = new Acceptor(shellPort);
        this.shellAcceptor.addTransportListener(new ShellService());
        this.fixAcceptor = new Acceptor(fixPort);
        this.fixAcceptor.addTransportListener(new FixService());
        this.shellAcceptor.setVerbose(false);
        this.fixAcceptor.setVerbose(false);
        for (String[] pair : PAIRS) {
            CurrencyPair cp = CurrencyPair.valueOf(pair[0]);
            mids.put(cp, new BigDecimal(pair[1]));
            subscriptions.put(cp, new QuoteSubscription(cp, nextId("Q"), null, new Date()));
        }
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int shellPort = args.length > 1 ? Integer.parseInt(args[1]) : 6789;
        int fixPort = args.length > 2 ? Integer.parseInt(args[2]) : 6790;
        new StandInServer(host, shellPort, fixPort).start();
        System.out.println("stand-in trading server listening on " + host + ", shell port " + shellPort
                + ", FIX socket port " + fixPort);
    }

    public void start() throws Exception {
        shellAcceptor.start();
        fixAcceptor.start();
        pricer.scheduleAtFixedRate(new Runnable() {
            public void run() {
                tick();
            }
        }, 0, 500, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        pricer.shutdownNow();
        worker.shutdownNow();
        LifecycleUtils.stopQuietly(fixAcceptor, 0L);
        LifecycleUtils.stopQuietly(shellAcceptor, 0L);
    }

    private String nextId(String prefix) {
        return prefix + sequence.incrementAndGet();
    }

    /** Moves every price a little and pushes the new rates to every client. */
    private void tick() {
        for (Map.Entry<CurrencyPair, BigDecimal> e : mids.entrySet()) {
            BigDecimal mid = e.getValue();
            int scale = mid.scale();
            BigDecimal pip = BigDecimal.ONE.movePointLeft(scale - 1);
            mid = mid.add(pip.multiply(new BigDecimal(random.nextInt(5) - 2))).setScale(scale);
            e.setValue(mid);
            Rate rate = new Rate(nextId("R"), new Date(), e.getKey(), true);
            BigDecimal half = pip.divide(new BigDecimal(2), scale, RoundingMode.HALF_UP).max(BigDecimal.ONE.movePointLeft(scale));
            rate.getAskLadders().add(new Rate.Ladder(mid.add(half), LADDER_AMOUNT));
            rate.getBidLadders().add(new Rate.Ladder(mid.subtract(half), LADDER_AMOUNT));
            synchronized (rates) {
                rates.put(rate.getRateId(), rate);
            }
            latest.put(rate.getCurrencyPair(), rate);
            broadcast(new RateNotification(rate));
        }
    }

    private void broadcast(Serializable message) {
        for (SocketTransport transport : fixAcceptor.getTransports()) {
            reply(transport, message);
        }
    }

    private void reply(SocketTransport transport, Serializable message) {
        try {
            transport.write(message);
        } catch (Exception e) {
            LOGGER.error("failed to write " + message.getClass().getSimpleName(), e);
        }
    }

    private void handle(SocketTransport transport, Serializable message) {
        if (message instanceof SearchRateRequest) {
            SearchRateRequest r = (SearchRateRequest) message;
            List<Rate> found;
            synchronized (rates) {
                found = search(rates, r.getRateId(), r.getRateTime(), r.getCurrencyPair(), r.getLimit(),
                        Rate::getRateTime, Rate::getCurrencyPair);
            }
            reply(transport, new SearchRateResponse(found));
        } else if (message instanceof SearchOrderRequest) {
            SearchOrderRequest r = (SearchOrderRequest) message;
            reply(transport, new SearchOrderResponse(search(orders, r.getClientOrderId(), r.getOrderTime(),
                    r.getCurrencyPair(), r.getLimit(), ClientOrder::getOrderTime, ClientOrder::getCurrencyPair)));
        } else if (message instanceof TradingRequest) {
            ClientOrder order = trade((TradingRequest) message, sessions.get(transport.getId()));
            orders.put(order.getClientOrderId(), order);
            broadcast(new OrderNotification(order));
        } else if (message instanceof ListSessionRequest) {
            reply(transport, new SessionNotification(new ArrayList<SessionNotification.Entry>(sessions.values())));
        } else if (message instanceof LogoutSessionRequest) {
            String id = ((LogoutSessionRequest) message).getSessionId();
            for (Map.Entry<Object, SessionNotification.Entry> e : sessions.entrySet()) {
                if (e.getValue().getSessionId().equals(id)) {
                    e.setValue(new SessionNotification.Entry(id, e.getValue().getStartTime(), false,
                            SessionNotification.Entry.TradingSessionStatus.CLOSED));
                }
            }
            broadcast(new SessionNotification(new ArrayList<SessionNotification.Entry>(sessions.values())));
        } else if (message instanceof ListQuoteSubscriptionRequest) {
            reply(transport, new QuoteSubscriptionNotification(new ArrayList<QuoteSubscription>(subscriptions.values())));
        } else if (message instanceof SubscribeQuoteRequest) {
            CurrencyPair cp = ((SubscribeQuoteRequest) message).getCurrencyPair();
            subscriptions.put(cp, new QuoteSubscription(cp, nextId("Q"), mids.containsKey(cp) ? null
                    : QuoteSubscription.RejectReason.UNKNOWN_SYMBOL, new Date()));
            broadcast(new QuoteSubscriptionNotification(new ArrayList<QuoteSubscription>(subscriptions.values())));
        }
    }

    /**
     * The item of the id when one is given, else the items of the pair (any when null) from the
     * time on, up to the limit (0: all).
     */
    private static <T> List<T> search(Map<String, T> items, String id, Date from, CurrencyPair wanted, int limit,
            Function<T, Date> time, Function<T, CurrencyPair> pair) {
        List<T> found = new ArrayList<T>();
        if (id != null && id.length() > 0) {
            if (items.containsKey(id)) {
                found.add(items.get(id));
            }
        } else {
            for (T item : items.values()) {
                if ((from == null || !time.apply(item).before(from)) && (wanted == null || wanted.equals(pair.apply(item)))
                        && (limit <= 0 || found.size() < limit)) {
                    found.add(item);
                }
            }
        }
        return found;
    }

    /** Fills the order at the current price, or rejects it. */
    private ClientOrder trade(TradingRequest request, SessionNotification.Entry session) {
        ClientOrder order = new ClientOrder();
        order.setClientOrderId(nextId("C"));
        order.setOrderId(nextId("O"));
        order.setAccount(session == null ? null : session.getSessionId());
        order.setOrderPriceId(request.getRateId());
        order.setOrderTime(new Date());
        order.setCurrencyPair(request.getCurrencyPair());
        order.setSide(request.getSide());
        order.setOrderAmount(request.getAmount());
        order.setOrderPrice(request.getPrice());
        order.setSlippage(request.getSlippage());

        Rate current = request.getCurrencyPair() == null ? null : latest.get(request.getCurrencyPair());
        boolean known;
        synchronized (rates) {
            known = request.getRateId() != null && rates.containsKey(request.getRateId());
        }
        if (request.getCurrencyPair() == null || request.getPrice() == null || !known || current == null) {
            order.setOrderStatus(ClientOrder.OrderStatus.REJECTED);
            // A trade without its pair or price is invalid; one on a rate the server does not know
            // names the rate.
            order.setOrderRejectReason(request.getCurrencyPair() == null || request.getPrice() == null
                    ? ClientOrder.OrderRejectReason.INVALID_ORDER : ClientOrder.OrderRejectReason.UNKNOWN_RATE);
            return order;
        }
        BigDecimal price = (request.getSide() == TradingSide.BUY ? current.getAskLadders() : current.getBidLadders()).get(0).getPrice();
        if (request.getSlippage() != null && price.subtract(request.getPrice()).abs().compareTo(request.getSlippage()) > 0) {
            order.setOrderStatus(ClientOrder.OrderStatus.REJECTED);
            order.setExecutionRejectReason(ClientOrder.ExecutionRejectReason.PRICE_MOVED);
            return order;
        }
        Date now = new Date();
        order.setOrderStatus(ClientOrder.OrderStatus.FILLED);
        order.setExecutionPrice(price);
        order.setExecutionTime(now);
        order.setExecutionDate(new SimpleDateFormat("yyyyMMdd").format(now));
        order.setSettleDate(new SimpleDateFormat("yyyyMMdd").format(new Date(now.getTime() + 2L * 24 * 60 * 60 * 1000)));
        return order;
    }

    /** A Netty acceptor bound to the configured host only. */
    private class Acceptor extends NettyAcceptor {
        Acceptor(int port) {
            super(port);
        }

        @Override
        protected void bind(int port) throws Exception {
            threadFactory.compareAndSet(null, new XThreadFactory("acceptor-" + port));
            serverBootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                    Executors.newCachedThreadPool(threadFactory.get()), Executors.newCachedThreadPool(threadFactory.get())));
            serverBootstrap.setPipelineFactory(new CodecPipelineFactory(getChannelHandler()));
            serverBootstrap.setOption("child.tcpNoDelay", true);
            serverBootstrap.bind(new InetSocketAddress(host, port));
        }
    }

    /** The FIX socket port: one session per connection; requests go to the worker. */
    private class FixService implements SocketTransport.Listener, SocketMessageListener {
        public void onCreate(SocketTransport transport) {
            transport.setMessageListener(this);
        }

        public void onConnect(final SocketTransport transport) {
            worker.execute(new Runnable() {
                public void run() {
                    sessions.put(transport.getId(), new SessionNotification.Entry(nextId("S"), new Date(), true,
                            SessionNotification.Entry.TradingSessionStatus.OPEN));
                }
            });
        }

        public void onDisconnect(final SocketTransport transport) {
            worker.execute(new Runnable() {
                public void run() {
                    sessions.remove(transport.getId());
                }
            });
        }

        public void onException(SocketTransport transport, Throwable cause) {
        }

        public void onMessage(final SocketTransport transport, final Serializable message) {
            worker.execute(new Runnable() {
                public void run() {
                    handle(transport, message);
                }
            });
        }
    }

    /** The shell port: each connection gets a shell of its own, whose console is the client's. */
    private static class ShellService implements SocketTransport.Listener {
        private final Map<Object, Shell> shells = new ConcurrentHashMap<Object, Shell>();
        private final Map<Object, RemoteConsole> consoles = new ConcurrentHashMap<Object, RemoteConsole>();

        public void onCreate(final SocketTransport transport) {
            consoles.put(transport.getId(), new RemoteConsole(transport));
        }

        public void onConnect(final SocketTransport transport) {
            final RemoteConsole console = consoles.get(transport.getId());
            new Thread("shell-start") {
                @Override
                public void run() {
                    try {
                        DefaultShellFactory factory = new DefaultShellFactory();
                        factory.setVerbose(false);
                        factory.setConsoleFactory(new Console.Factory() {
                            public Console create(Object id) {
                                return console;
                            }
                        });
                        Shell shell = factory.create(transport.getId());
                        shells.put(transport.getId(), shell);
                        shell.start();
                    } catch (Exception e) {
                        LOGGER.error("failed to start a shell", e);
                    }
                }
            }.start();
        }

        public void onDisconnect(final SocketTransport transport) {
            RemoteConsole console = consoles.remove(transport.getId());
            if (console != null) {
                console.disconnected();
            }
            final Shell shell = shells.remove(transport.getId());
            if (shell != null) {
                new Thread("shell-stop") {
                    @Override
                    public void run() {
                        LifecycleUtils.stopQuietly(shell, 0L);
                    }
                }.start();
            }
        }

        public void onException(SocketTransport transport, Throwable cause) {
        }
    }
}
