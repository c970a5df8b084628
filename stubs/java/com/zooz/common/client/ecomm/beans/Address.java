// Stand-in for the ZooZ payment SDK's billing Address (the app sends none).
package com.zooz.common.client.ecomm.beans;

public class Address
{
}
