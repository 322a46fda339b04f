/*
 * Stand-in for the trading server's client classes (not served by any registry), written from
 * how the client calls them.
 */
package jp.renralin.syvevik.whitelabel.fix.client.biz.trading;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import jp.renralin.syvevik.whitelabel.core.glossary.CurrencyPair;
import jp.renralin.syvevik.whitelabel.core.glossary.TradingSide;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * An order sent by a client and what became of it; the execution fields stay null until it is
 * filled, the reject reasons until it is refused.
 */
public class ClientOrder implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum OrderStatus {
		FILLED, REJECTED
	}

	public enum OrderRejectReason {
		UNKNOWN_RATE, INVALID_ORDER
	}

	public enum ExecutionRejectReason {
		PRICE_MOVED
	}

	private String clientOrderId;
	private String orderId;
	private String account;
	private String orderPriceId;
	private Date orderTime;
	private Date executionTime;
	private CurrencyPair currencyPair;
	private TradingSide side;
	private BigDecimal orderAmount;
	private BigDecimal orderPrice;
	private BigDecimal slippage;
	private BigDecimal executionPrice;
	private String executionDate;
	private String settleDate;
	private OrderStatus orderStatus;
	private OrderRejectReason orderRejectReason;
	private ExecutionRejectReason executionRejectReason;

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	public String getClientOrderId() {
		return clientOrderId;
	}

	public void setClientOrderId(String clientOrderId) {
		this.clientOrderId = clientOrderId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getOrderPriceId() {
		return orderPriceId;
	}

	public void setOrderPriceId(String orderPriceId) {
		this.orderPriceId = orderPriceId;
	}

	public Date getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(Date orderTime) {
		this.orderTime = orderTime;
	}

	public Date getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(Date executionTime) {
		this.executionTime = executionTime;
	}

	public CurrencyPair getCurrencyPair() {
		return currencyPair;
	}

	public void setCurrencyPair(CurrencyPair currencyPair) {
		this.currencyPair = currencyPair;
	}

	public TradingSide getSide() {
		return side;
	}

	public void setSide(TradingSide side) {
		this.side = side;
	}

	public BigDecimal getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(BigDecimal orderAmount) {
		this.orderAmount = orderAmount;
	}

	public BigDecimal getOrderPrice() {
		return orderPrice;
	}

	public void setOrderPrice(BigDecimal orderPrice) {
		this.orderPrice = orderPrice;
	}

	public BigDecimal getSlippage() {
		return slippage;
	}

	public void setSlippage(BigDecimal slippage) {
		this.slippage = slippage;
	}

	public BigDecimal getExecutionPrice() {
		return executionPrice;
	}

	public void setExecutionPrice(BigDecimal executionPrice) {
		this.executionPrice = executionPrice;
	}

	public String getExecutionDate() {
		return executionDate;
	}

	public void setExecutionDate(String executionDate) {
		this.executionDate = executionDate;
	}

	public String getSettleDate() {
		return settleDate;
	}

	public void setSettleDate(String settleDate) {
		this.settleDate = settleDate;
	}

	public OrderStatus getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(OrderStatus orderStatus) {
		this.orderStatus = orderStatus;
	}

	public OrderRejectReason getOrderRejectReason() {
		return orderRejectReason;
	}

	public void setOrderRejectReason(OrderRejectReason orderRejectReason) {
		this.orderRejectReason = orderRejectReason;
	}

	public ExecutionRejectReason getExecutionRejectReason() {
		return executionRejectReason;
	}

	public void setExecutionRejectReason(ExecutionRejectReason executionRejectReason) {
		this.executionRejectReason = executionRejectReason;
	}
}
