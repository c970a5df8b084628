// Stand-in for the ZooZ payment SDK's RemovePaymentMethodResponse.
package com.zooz.common.client.ecomm.beans.responses;

public class RemovePaymentMethodResponse extends ZoozResponseObject
{
}
