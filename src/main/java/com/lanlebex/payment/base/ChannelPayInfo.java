/*
 * Plain holder for an order id and the raw server response string that the Alipay and WeChat pay
 * methods parse as JSON.
 */
package com.lanlebex.payment.base;

public class ChannelPayInfo
{
	private String orderId;
	private String response;

    public void setOrderId(String orderId)
	{
		this.orderId = orderId;
	}
	
	public String getOrderId()
	{
		return orderId;
	}

    public String getResponse()
    {
        return response;
    }

    public void setResponse(String response)
    {
        this.response = response;
    }
}
