package jp.drareria.authentication.bean;

/**
 * ビーコン設置情報
 */
public class DrareriaAuthorizeFloor {
}
