package com.json.model;

import java.util.ArrayList;

/**
 * Stand-in for a JSON model library's item list that can't be had: put into a JsonPacket, it
 * comes out as a JSON array.
 */
public class JsonItemList extends ArrayList<JsonItem> {
}
