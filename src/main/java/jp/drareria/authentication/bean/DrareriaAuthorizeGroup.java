package jp.drareria.authentication.bean;

/**
 * 認証グループ
 */
public class DrareriaAuthorizeGroup {
}
