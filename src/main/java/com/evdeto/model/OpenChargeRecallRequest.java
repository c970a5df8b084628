package com.evdeto.model;

/**
 * Status of a recall request for a charge. The app reads nothing from it.
 */
public class OpenChargeRecallRequest {
}
