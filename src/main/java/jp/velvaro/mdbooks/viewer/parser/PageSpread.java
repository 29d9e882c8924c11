/*
 * OmfParser's constructor pairs LEFT then RIGHT in a left-to-right book, and RIGHT then LEFT in a
 * right-to-left one.
 */
package jp.velvaro.mdbooks.viewer.parser;

/**
 * The side a page takes in a two-page spread. DEFAULT (no side given) and CENTER pages stand
 * alone; a LEFT and a RIGHT page pair up.
 */
public enum PageSpread {
    DEFAULT,
    CENTER,
    LEFT,
    RIGHT
}
