/*
 * Holds a reply made of a public list of Location entries beside the inherited errmsg and result.
 * Each Location pairs a long location_id with a list of Contents. Each Contents holds a long
 * d_contents_id, url, image, a long array in node_list, splint and title, with one setter and one
 * getter per field.
 */
package com.garmenia.connection.response;

import java.util.List;

public class ContentsListResponse extends ResponseData {

    public List<Location> locations;

    public void setErrMsg(String errmsg) {
        try {
            this.errmsg = errmsg;

        } catch (ContentsListResponseException e) {
        }
    }

    public void setResult(String result) {
        try {
            this.result = result;

        } catch (ContentsListResponseException e) {
        }
    }

    /**
     * Non-static inner class, so an instance needs an enclosing ContentsListResponse; location_id
     * reads 0 until it is set.
     */
    public class Location {

        long location_id;
        List<Contents> contents_list;

        public void setLocationId(final long location_id) {
            try {
                this.location_id = location_id;

            } catch (ContentsListResponseException e) {
            }
        }

        /**
         * Stores the given list itself, not a copy, so getContentsList returns that same list.
         */
        public void setContentsList(final List<Contents> contents_list) {
            try {
                this.contents_list = contents_list;

            } catch (ContentsListResponseException e) {
            }
        }

        public long getLocationId() {
            return location_id;
        }

        public List<Contents> getContentsList() {
            return contents_list;
        }
    }

    /**
     * Also a non-static inner class; its fields carry no modifier, so code in the same package can
     * reach them directly.
     */
    public class Contents{

        long d_contents_id;
        String url;
        String image;
        long[] node_list;
        String splint;
        String title;

        public void setDContentsId(final long d_contents_id) {
            try {
                this.d_contents_id = d_contents_id;

            } catch (ContentsListResponseException e) {
            }
        }

        public void setUrl(final String url) {
            try {
                this.url = url;

            } catch (ContentsListResponseException e) {
            }
        }

        public void setImage(final String image) {
            try {
                this.image = image;

            } catch (ContentsListResponseException e) {
            }
        }

        /**
         * Keeps the caller's array, not a copy; getNodeList returns that same array, so writing
         * its elements changes this entry.
         */
        public void setNodeList(final long[] node_list) {
            try {
                this.node_list = node_list;

            } catch (ContentsListResponseException e) {
            }
        }

        public void setSplint(final String splint) {
            try {
                this.splint = splint;

            } catch (ContentsListResponseException e) {
            }
        }

        public void setTitle(final String title) {
            try {
                this.title = title;

            } catch (ContentsListResponseException e) {
            }
        }

        public long getDContentsId() {
            return d_contents_id;
        }

        public String getUrl() {
            return url;
        }

        public String getImage() {
            return image;
        }

        public long[] getNodeList() {
            return node_list;
        }

        public String getSplint() {
            return splint;
        }

        public String getTitle() {
            return title;
        }
    }
}
